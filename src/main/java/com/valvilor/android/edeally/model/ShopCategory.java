package com.valvilor.android.edeally.model;

import com.valvilor.android.edeally.R;

/**
 * Activity of a shop: 1 entertainment, 2 health, 3 clothes, 4 food, 5 sport, as the list filters
 * number them.
 */
public class ShopCategory {

	private long id;
	private String name;

	public ShopCategory(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPictoResource() {
		// The id is cast to int before the switch; id 4 gives the food pictogram, while 0 or 9
		// fall through to the generic one.
		switch ((int) id) {
			case 1:
				return R.drawable.picto_entertainment_active;
			case 2:
				return R.drawable.picto_health_active;
			case 3:
				return R.drawable.picto_clothes_active;
			case 4:
				return R.drawable.picto_food_active;
			case 5:
				return R.drawable.picto_sport_active;
			default:
				return R.drawable.picto_infinite_active;
		}
	}
}
