/*
 * Holds one deal as read from the server or the cache, with -1 or an empty string marking each
 * value that was not supplied. fromJson reads the required keys into the short constructor, then
 * applies each optional key only if present. Any missing required key, wrongly typed value or
 * unparsable price yields null instead of a partial object. The string helpers turn reduction,
 * credits and distance into display text with units.
 */
package com.valvilor.android.edeally.model;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Deal {
	

	/**
	 * The defaults mark a field as unset; getDistanceString checks the -1 of distance before
	 * formatting.
	 */
	private long id 					= -1;
	private String title 				= "";
	private String description 			= "";
	
	private int credits 				= -1;
	
	private String image_url 			= "";
	private String image_path 			= "";
	private long start_date 			= -1;
	private long end_date 				= -1;
	private long distance				= -1;
	private long nearest_shop			= -1;
	private float original_price 		= -1;
	private float price 				= -1;
	private int max_deal 				= -1;
	private String conditions 			= "";
	private double reduction 			= -1;
	private String reduction_type 		= "";
	private String type 				= "";
	private boolean isFinished			= false;
	private boolean isUsed				= false;

	private Sign sign 					= null;

	/**
	 * Sets only the fields the server always sends; the remaining fields keep their unset defaults
	 * until fromJson fills them.
	 */
	public Deal(long id, String title, String description, int credits, String image_url, double reduction, String reduction_type, Sign sign) {
		super();
		this.id = id;
		this.title = title;
		this.description = description;
		this.credits = credits;
		this.image_url = image_url;
		this.reduction = reduction;
		this.reduction_type = reduction_type;
		this.sign = sign;
	}

	/**
	 * A null image_url throws NullPointerException at isEmpty. An empty one leaves the field at
	 * its default empty string.
	 */
	public Deal(long id, String title, String description, int credits, String image_url, String image_path, long start_date,
			long end_date, float original_price, float price, int max_deal, String conditions, double reduction, String reduction_type, String type,
			boolean isFinished, Sign sign) {
		super();
		this.id = id;
		this.title = title;
		this.description = description;
		this.credits = credits;
		if (!image_url.isEmpty())
			this.image_url = image_url;
		this.image_path = image_path;
		this.start_date = start_date;
		this.end_date = end_date;
		this.original_price = original_price;
		this.price = price;
		this.max_deal = max_deal;
		this.conditions = conditions;
		this.reduction = reduction;
		this.reduction_type = reduction_type;
		this.type = type;
		this.isFinished=isFinished;
		this.sign = sign;
	}

	/**
	 * The required keys are id, title, description, image_url, credits, reduction, reduction_type
	 * and sign. If any of them is missing or mistyped, a JSONException is thrown and the method
	 * returns null.
	 */
	public static Deal fromJson(JSONObject json) {
		Deal deal = null;
		try {
			long id = json.getLong("id");
			String title = json.getString("title");
			String description = json.getString("description");
			// The JSON carries only a path, which is appended to a fixed base URL.
			String image_url = "https://www.deals.example/" + json.getString("image_url");
			int credits = json.getInt("credits");
			double reduction = json.getDouble("reduction");
			String reduction_type = json.getString("reduction_type");
			Sign sign = Sign.fromJson(json.getJSONObject("sign"));

			deal = new Deal(id, title, description, credits, image_url, reduction, reduction_type, sign);
			if (json.has("start_date")) {
				deal.setStart_date(json.getLong("start_date"));
			}
			if (json.has("end_date")) {
				deal.setEnd_date(json.getLong("end_date"));
			}
			if (json.has("original_price")) {
				// getString also accepts a JSON number. A non-numeric string makes parseFloat
				// throw NumberFormatException, which is caught below like a badly typed key.
				deal.setOriginal_price(Float.parseFloat(json.getString("original_price")));
			}
			if (json.has("price")) {
				deal.setPrice(Float.parseFloat(json.getString("price")));
			}
			if (json.has("max_deal")) {
				deal.setMax_deal(json.getInt("max_deal"));
			}
			if (json.has("conditions")) {
				deal.setConditions(json.getString("conditions"));
			}
			if (json.has("deal_type")) {
				deal.setType(json.getString("deal_type"));
			}
			// Only the integer 1 means finished. A JSON boolean here makes getInt throw, which
			// discards the whole deal.
			if (json.has("finished")) {
				deal.setFinished(json.getInt("finished") == 1);
			}
			if (json.has("is_used")) {
				deal.setUsed(json.getInt("is_used") == 1);
			}
			if (json.has("best_distance")) {
				deal.setDistance(json.getLong("best_distance"));
			}
			if (json.has("id_near_shop")) {
				deal.setNearest_shop(json.getLong("id_near_shop"));
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			deal = null;
		}
		return deal;
	}

	public long getId() {
		return id;
	}

	/**
	 * The parameter is an int, so ids outside int range can only be set through a constructor or
	 * fromJson.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getStart_date() {
		return start_date;
	}

	public void setStart_date(long start_date) {
		this.start_date = start_date;
	}

	public long getEnd_date() {
		return end_date;
	}

	public void setEnd_date(long end_date) {
		this.end_date = end_date;
	}

	public float getOriginal_price() {
		return original_price;
	}

	public void setOriginal_price(float original_price) {
		this.original_price = original_price;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getMax_deal() {
		return max_deal;
	}

	public void setMax_deal(int max_deal) {
		this.max_deal = max_deal;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	public String getImageUrl() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getImagePath() {
		return image_path;
	}

	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}

	public Sign getSign() {
		return sign;
	}

	public void setSign(Sign sign) {
		this.sign = sign;
	}

	public double getReduction() {
		return reduction;
	}

	/**
	 * The float parameter is widened into the double field.
	 */
	public void setReduction(float reduction) {
		this.reduction = reduction;
	}

	public String getReduction_type() {
		return reduction_type;
	}

	public void setReduction_type(String reduction_type) {
		this.reduction_type = reduction_type;
	}

	/**
	 * Formats with the default locale and groups digits in fours. For example, 20 with "CA" gives
	 * "- 20 €", 15.5 with "PE" gives "- 15.5 %" where the decimal sign is a dot, and any other
	 * type code gets no unit.
	 */
	public String getReductionString() {
		DecimalFormat format = new DecimalFormat();
		format.setGroupingSize(4);
		format.setGroupingUsed(true);
		StringBuilder formattedReduction = new StringBuilder();
		formattedReduction.append("- ");
		formattedReduction.append(format.format(reduction));
		if (reduction_type.equals("CA")) {
			formattedReduction.append(" €");
		} else if (reduction_type.equals("PE")) {
			formattedReduction.append(" %");
		}
		return formattedReduction.toString();
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}
	
	/**
	 * The trailing space is part of the returned text.
	 */
	public String getCreditsString(){
		return credits+" pts ";
	}
	

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}

	
	public boolean isUsed() {
		return isUsed;
	}

	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}
	
	/**
	 * An unset distance (-1) yields an empty string. Values up to 1499 print as whole metres, e.g.
	 * "850 m ". From 1500 up, the value is cut to hundreds of metres before dividing: 2345 becomes
	 * 23 and then "2.3 km ".
	 */
	public String getDistanceString(){
		int distance_int = 0 ;
		StringBuilder  formatedDistance = new StringBuilder();
		if (distance != -1){
			if (distance < 1500){
				// less than 1.5km , we print it as meter
				distance_int = (int) distance;
				formatedDistance.append(distance_int);
				formatedDistance.append(" m ");
			}else{
				// more than 1.5km , we print it as km
				distance_int=((int) distance) /100;
				formatedDistance.append((float) (distance_int / 10.0));
				formatedDistance.append(" km ");
				 
			}
		}
		
		return formatedDistance.toString();
	}

	public long getNearest_shop() {
		return nearest_shop;
	}

	public void setNearest_shop(long nearest_shop) {
		this.nearest_shop = nearest_shop;
	}

	
	
}
