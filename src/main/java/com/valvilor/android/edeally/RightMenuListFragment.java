/*
 * Keeps an in-memory list of notifications in the right slide menu and turns a tap on one into
 * navigation. Other code fills the list through addNews, clearNews and removeNews. Each of these
 * goes through the shared NotificationAdapter and refreshes the list after every change. A tap
 * sends the notification id to ReadNotificationTask, drops the item at once and opens a screen
 * chosen by the item's dataType and dataId. onReadNotificationSucceed repeats the same routing for
 * a notification found by id and then removes it, while onReadNotificationFailed shows the error
 * text in a toast.
 */
package com.valvilor.android.edeally;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilor.android.edeally.servercom.HandleReadNotification;
import com.valvilor.android.edeally.servercom.ReadNotificationTask;

/**
 * This is a fragment representing the contents of the right menu list.
 */
public class RightMenuListFragment extends ListFragment implements HandleReadNotification {

    public static final String DATA_TYPE_DEAL = "DEAL";
    public static final String DATA_TYPE_LOTTERY = "LOTTERY";
    public static final String DATA_TYPE_SHOP = "SHOP";
    public static final String DATA_TYPE_SIGN = "SIGN";
    public static final String DATA_TYPE_USER = "USER";
    /**
     * Created in onActivityCreated, so addNews, clearNews and removeNews must not run before that
     * callback.
     */
    private NotificationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sliding_menu_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.d("RightMenuListFragment","on activity created");
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        // A zero divider height hides the lines between rows, and a zero cache color hint makes
        // the scrolling cache transparent.
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);

        adapter = new NotificationAdapter(getActivity());
        setListAdapter(adapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item is read before removal because its id, type and data id are still needed after
        // it leaves the adapter.
        NotificationItem item = adapter.getItem(position);
        
        // The request is started without waiting for it, so the row is removed just below whatever
        // the task's outcome.
        new ReadNotificationTask(this.getActivity(),null).execute(item.id);
        
        adapter.remove(item);
        adapter.notifyDataSetChanged();
        
        // LOTTERY with "nouveau jeu" in its body switches the home screen to the games list, and
        // other LOTTERY items open GameSuccessActivity with gameId. DEAL opens DealDetailActivity
        // with dealId, and SIGN and SHOP both open ShopDetailActivity under different extra keys.
        // Any other type, USER included, opens nothing.
        if (item.dataType.equals(DATA_TYPE_LOTTERY)) {
        	
        	// The casts require the host activity to be a HomeActivity, otherwise a
        	// ClassCastException is thrown.
        	if(item.body.contains("nouveau jeu")){
                ((HomeActivity)getActivity()).showContent();
                ((HomeActivity)getActivity()).displayFragment(LeftMenuListFragment.LEFT_MENU_FRAGMENTS.GAMES);
        	}else{
	            Intent detailsActivity = new Intent(getActivity(), GameSuccessActivity.class);
	            detailsActivity.putExtra("gameId", item.dataId);
	            startActivity(detailsActivity);
        	}
        } else if (item.dataType.equals(DATA_TYPE_DEAL)) {

            Intent detailsActivity = new Intent(getActivity(), DealDetailActivity.class);
            detailsActivity.putExtra("dealId", item.dataId);
            startActivity(detailsActivity);
        	
        } else if (item.dataType.equals(DATA_TYPE_SIGN)) {

            Intent detailsActivity = new Intent(getActivity(), ShopDetailActivity.class);
            detailsActivity.putExtra("signId", item.dataId);
            startActivity(detailsActivity);
        	
        } else if (item.dataType.equals(DATA_TYPE_SHOP)) {

            Intent detailsActivity = new Intent(getActivity(), ShopDetailActivity.class);
            detailsActivity.putExtra("shopId", item.dataId);
            startActivity(detailsActivity);
        	
        }

    }

    /**
     * Appends to the end of the list without checking for duplicate ids; getItemById would then
     * return the first of them.
     */
    public void addNews(long id, String title, String body, String dataType, long dataId) {
        adapter.add(new NotificationItem(id, title, body, dataType, dataId));
        adapter.notifyDataSetChanged();
    }
    public void clearNews(){
    	adapter.clear();
    	adapter.notifyDataSetChanged();
    }
    /**
     * position must be from 0 to getCount()-1, since getItem fails outside that range.
     */
    public void removeNews(int position){
    	adapter.remove(adapter.getItem(position));
    	adapter.notifyDataSetChanged();
    } 

    /**
     * Holds one notification: id identifies it for the read request and the lookup, while dataType
     * and dataId select the destination screen and its extra.
     */
    private class NotificationItem {
        public long id;
    	public String title;
        public String body;
        public String dataType;
        public long dataId;

        public NotificationItem(long id,String title, String body, String dataType, long dataId) {
        	this.id = id;
            this.title = title;
            this.body = body;
            this.dataType = dataType;
            this.dataId = dataId;
        }
    }

    public class NotificationAdapter extends ArrayAdapter<NotificationItem> {

        public NotificationAdapter(Context context) {
                // Resource 0 is never inflated, because getView below builds each row from its own
                // layout.
                super(context, 0);
        }
        
        /**
         * Linear scan that stops at the first matching id and returns null for an empty adapter or
         * no match. For example, ids [5, 7] searched for 7 stop at index 1 and return the second
         * item.
         */
        public NotificationItem getItemById(long id){
        	NotificationItem item = null;
        	boolean itemFound = false;
        	for(int i = 0; !itemFound && i < this.getCount() ; i++){
        		item = this.getItem(i);
        		if(item.id == id){
        			itemFound = true;
        		}else{
        			itemFound = false;
        		}
        	}
        	if(!itemFound){
        		item = null;
        	}
        	return item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given; only a new row is inflated, with no
                // parent attached.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.right_slide_menu_item, null);
                }
                TextView title = (TextView) convertView.findViewById(R.id.menu_item_title);
                title.setText(getItem(position).title);
                TextView body = (TextView) convertView.findViewById(R.id.menu_item_body);
                body.setText(getItem(position).body);

                return convertView;
        }

    }

	@Override
	public void onReadNotificationSucceed(long notificationId) {
        // Looked up by id rather than position, because removals shift positions while the request
        // runs; the routing below matches onListItemClick.
        NotificationItem item = adapter.getItemById(notificationId);
		
        if (item.dataType.equals(DATA_TYPE_LOTTERY)) {
        	
        	if(item.body.contains("nouveau jeu")){
                ((HomeActivity)getActivity()).showContent();
                ((HomeActivity)getActivity()).displayFragment(LeftMenuListFragment.LEFT_MENU_FRAGMENTS.GAMES);
        	}else{
	            Intent detailsActivity = new Intent(getActivity(), GameSuccessActivity.class);
	            detailsActivity.putExtra("gameId", item.dataId);
	            startActivity(detailsActivity);
        	}
        } else if (item.dataType.equals(DATA_TYPE_DEAL)) {

          Intent detailsActivity = new Intent(getActivity(), DealDetailActivity.class);
          detailsActivity.putExtra("dealId", item.dataId);
          startActivity(detailsActivity);
      	
        } else if (item.dataType.equals(DATA_TYPE_SIGN)) {

          Intent detailsActivity = new Intent(getActivity(), ShopDetailActivity.class);
          detailsActivity.putExtra("signId", item.dataId);
          startActivity(detailsActivity);
      	
        } else if (item.dataType.equals(DATA_TYPE_SHOP)) {

          Intent detailsActivity = new Intent(getActivity(), ShopDetailActivity.class);
          detailsActivity.putExtra("shopId", item.dataId);
          startActivity(detailsActivity);
      	
      }
        // Unlike onListItemClick, the item is removed here only after navigation has started.
        adapter.remove(item);
        adapter.notifyDataSetChanged();

	}

	@Override
	public void onReadNotificationFailed(String exceptionMessage) {
		// The list is left unchanged when marking the notification as read fails.
		Toast.makeText(this.getActivity(),exceptionMessage ,Toast.LENGTH_SHORT).show();
	}

}
