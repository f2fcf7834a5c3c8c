/*
 * Shows the user's pushed messages in a pull-to-refresh list, loaded page by page from HomeService
 * and appended to newsList, which the inner adapter reads directly. onCreate loads page 1 and sets
 * firstLoad, so the onResume that follows skips its reload, while later resumes clear the list and
 * start again. Each pull asks for the next page, and each non-empty page rebuilds the adapter and
 * scrolls to the first new row. Tapping a row reads the message's parameters JSON to choose a
 * screen to open. If the message is not yet read, it then posts an encrypted read-mark request and
 * sets the row's status to "1" on an ok reply.
 */
package com.jallebex.patient.home.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.home.data.HomeService;
import com.jallebex.patient.home.model.Message;
import com.jallebex.patient.home.model.MessageData;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.personal.activity.AuthenticationInfoActivity;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.CryptUtils;
import com.jallebex.patient.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class NewsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Rows from every loaded page in arrival order; with the header at position 0, row position p
	 * shows newsList.get(p-1).
	 */
	List<Message> newsList =new ArrayList<Message>();
	PullToRefreshListView listview;
	NewsAdapter adapter;
    OrderListActivity.Filter mfilter;
    /**
     * Size of newsList just before the latest page was appended, so it indexes that page's first
     * row; after a first page of 10 rows it becomes 10.
     */
    private int lastPosition = 0;
	SharedPreferences pre;
	/**
	 * Sent with each read-mark request and replaced by the token of any ok reply; it is "" when
	 * the preference is absent.
	 */
	String token;
	/**
	 * Last page requested: 1 after onCreate or a later resume, plus one for each pull.
	 */
	int page = 1;
	/**
	 * True only between the end of onCreate and the next onResume, which clears it.
	 */
	boolean firstLoad = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);
		
		
		pre = getSharedPreferences("data", Context.MODE_PRIVATE);
		if(pre!=null)
		token = pre.getString("token", "");
		
		 listview = (PullToRefreshListView) this.findViewById(R.id.news_list);

		 getNewsList(page);
		 
         firstLoad = true;
	}

	/**
	 * The parameter shadows the page field, so callers pass the page explicitly. Results come back
	 * through the callback rather than as a return value.
	 */
	public void getNewsList(int page){
		new HomeService(getApplicationContext(), MessageData.class)
          .getUserPushNews(page,new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData t) {
				 if (t!=null&& t.isOk()) {
					 // Read before addAll, so it marks where the new page begins.
					 lastPosition = newsList.size();
					 List<Message> msglist =new ArrayList<Message>();
					 try {
						// On a JsonSyntaxException msglist keeps the empty list made above, so the
						// branch below shows the empty-result tip.
						msglist = gson.fromJson(t.getData(), new TypeToken<List<Message>>(){}.getType());
					   } catch (JsonSyntaxException e) {
						 Log.i("TAG", "convert json data to List<Message> error!");
					   }
					if(!msglist.isEmpty()){
						  newsList.addAll(msglist);
						  getInit(newsList);
					 }else{
						tips(getResources().getString(R.string.result_empty));
					 }
				 } else if (t!=null&& t.getMsg()!=null) {
                     tips(t.getMsg());
                 }
				 // Runs for every reply, including failures and null, so the pull indicator always
				 // stops.
				 listview.onRefreshComplete();
			}
		});
	  }
	
	@Override
     protected void onResume() {
        super.onResume();
         // Later resumes clear the list and reload, so read flags changed elsewhere show up. The
         // reload starts again from page 1. The adapter is told at once, so the list no longer
         // shows rows that are gone.
         if (!firstLoad) {
               newsList.clear();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
               page = 1;
               getNewsList(page);
          }
         firstLoad = false;
     }
	
	
 /**
  * Builds a new adapter and rebinds the listeners on every non-empty page. Setting an adapter
  * moves the list back to the top, which is why the saved position is restored at the end.
  */
 public void getInit(List<Message> list){
	    adapter = new NewsAdapter(this.getApplicationContext());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			    // Asks for the page after the last one requested, e.g. page 2 after the first
			    // load.
			    page++;
			   Log.i("TAG", page+"");
			   getNewsList(page);
			}	
		});
		listview.onRefreshComplete();
		
		listview.getRefreshableView().setSelection(lastPosition);
		
  }
	
 /**
  * Formats epoch milliseconds in the device's default time zone; in UTC, 0 gives "1970-01-01
  * 00:00".
  */
 public String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sf.format(d);
    }

/**
 * Reads the outer newsList rather than a copy, so changes to that list show once
 * notifyDataSetChanged is called.
 */
class NewsAdapter extends BaseAdapter{
    Context mContext;
    LayoutInflater inflater;
    
     public NewsAdapter(Context context){
     this.mContext = context;
     inflater = LayoutInflater.from(mContext);
   }

    @Override
	public int getCount() {
		return newsList.size();
	   }
      @Override
	public Object getItem(int postion) {
		return newsList.get(postion);
	  }

	  @Override
	  public long getItemId(int postion) {
		 return postion;
	  }

	  @Override
	  public View getView(int postion, View convertView, ViewGroup arg2) {
	  ViewHodler holder;
	  Message msg = newsList.get(postion);
	    // A recycled row already carries its ViewHodler as a tag, so its views are looked up only
	    // when a row is first inflated.
	    if (convertView==null) {
	            holder = new ViewHodler();
	            convertView = inflater.inflate(R.layout.news_item_layout, null);
	            
	            holder.new_content = (TextView) (convertView.findViewById(R.id.new_content));
	            holder.new_time = (TextView) (convertView.findViewById(R.id.push_time));
	            holder.news = (ImageView) (convertView.findViewById(R.id.news));
	            
	            convertView.setTag(holder);
	     }else {
	          holder = (ViewHodler) convertView.getTag();
	     }
	
	     if(msg.getContent()!=null){
		  // Only the first line is shown; content "Order shipped\nDetails" shows "Order shipped".
		  String[] strs = msg.getContent().split("\n");
		  holder.new_content.setText(strs[0]);   
	     }
	   // format the push message time
	     long time = msg.getCreateTime();
	     holder.new_time.setText(getDateToString(time));
	     
	     String status = msg.getStatus();
	     // "1" means read, which is also the value set after a successful read-mark; any other
	     // value, null included, shows the unread icon.
	     if(status!=null && status.equals("1")){
	        holder.news.setImageResource(R.drawable.read);
	      }else{
	       holder.news.setImageResource(R.drawable.unread);
	      } 
	     return convertView;
        }
    }

 /**
  * Caches one row's text and icon views and is stored as that row's tag.
  */
 public class ViewHodler {
  TextView new_content;
  TextView new_time;
  ImageView news;
 }
	
  	/**
  	 * Routes by the parameters' tempId and content.status: "300" opens the order list on the
  	 * STATUS_05 tab, "200" with "1" does the same, "200" with "2" opens prescriptions on the
  	 * refuse status, and "100" with "1" opens authentication info. The context is the base context
  	 * rather than the activity, and starting an activity from a non-activity context needs
  	 * FLAG_ACTIVITY_NEW_TASK.
  	 */
  	private void openNotification(Context context, final Message msg)
  	{
  		Intent intents = null;
  		String  parameters= null;
  		String  statu= null;
  		String newId = null;
  		if( msg != null)
  		{  
  			parameters = msg.getParameters();
  			statu = msg.getStatus();
  			newId = msg.getUid();
  			Log.i("TAG", "" + parameters);
  		}
  		
  		// A JSONException is only printed, so the message is still marked read below. A message
  		// without parameters reads as empty text, which throws one.
  		try
  		{
  		  JSONObject json = new JSONObject(parameters == null ? "" : parameters);
  			 // getString throws when "tempId" or content.status is missing, which skips all
  			 // routing below.
  			 String tempId = json.getString("tempId");
  			 String status = json.getJSONObject("content").getString("status");
  			 Log.i("TAG", status);
  			 if(tempId.equals("300")&& status!=null){
  			 intents = new Intent(context, OrderListActivity.class);
  			 intents.putExtra("status", OrderTabCode.STATUS_05.getCode());
  			 intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  			 context.startActivity(intents);
  			}
  			// tempId cannot be both "300" and "200", so intents is still null here and is set only
  			// by status "1" or "2".
  			if(tempId.equals("200")&& status!=null)
  			 {

                 if(status.equals("1"))
                  {
                     intents = new Intent(context, OrderListActivity.class);
     				 intents.putExtra("status", OrderTabCode.STATUS_05.getCode());
     				 intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  }
  		    	 if(status.equals("2"))
  		    	 {
  	   			   intents = new Intent(context, PrescriptionActivity.class);
  	   			   intents.putExtra("status", PrsCheckStatus.STATUS_REFUSE.getCode());
  	   			   intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		          }
                 // Any other status names no screen to open.
                 if (intents != null) {
                     context.startActivity(intents);
                 }
  			   }
  			 
  			 if(tempId.equals("100"))
  			 {
  				if(status.equals("1"))
                 {
                    Intent intents1 = new Intent(context, AuthenticationInfoActivity.class);
                    intents1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intents1);
                 }
  			  }
  		}catch (JSONException e1) 
  		{
  				e1.printStackTrace();
  		}
  		
  		// Checks the message's own status, not the one inside parameters, so an already read
  		// message sends no request.
  		if(!"1".equals(statu)) 
		{
  			setNewsRead(newId,new TaskCallBack<ReturnData>(){
  	 			@Override
  	 			public void callback(ReturnData t) {
  	 				// The callback changes the status in memory and refreshes the adapter, so the
  	 				// icon updates without reloading the list.
  	 				if( t != null && t.getStatus().equals("ok"))
  	 				{
  	 					msg.setStatus("1");
  	 			        adapter.notifyDataSetChanged();
  	 			   }
  	 			}
  	 		});
  		}
     }
  	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Log.i("TAG", position+"");
		// the pull-to-refresh header occupies position 0
		 Message msg = newsList.get(position-1);
	    openNotification(getBaseContext(),msg);
	}
	
	/**
	 * Builds {"pushMessageId": id}, encrypts it with DataCommonService.KEY and posts it with the
	 * token, action and method to the dispatch endpoint in doInBackground. It returns the parsed
	 * ReturnData, or null on an empty reply or on any exception, and hands the result to the
	 * callback in onPostExecute.
	 */
	public void setNewsRead(final String pushMessageId,
			final TaskCallBack<ReturnData> taskCallBack) {
			new AbstractTask<Void, Void, ReturnData>() {
				@Override
				protected ReturnData doInBackground(Void... arg0) {
					
					try {
						String data = new JSONObject()
								.put("pushMessageId", pushMessageId).toString();
						
						data = CryptUtils.encryptString(data, DataCommonService.KEY);
						Map<String, String> map = new HashMap<String, String>();
						
						map.put("token", token);
						map.put("action", "YM01");
						map.put("method", "updatePushMessageReaded");
						map.put("data", data);
						String json_data = HttpUtils.sendPostRequest("https://api.pharmacy-service.example/mobile/dispatch.do",map);
						Log.i("TAG","READ_"+ json_data);
						if(!StringUtils.isEmpty(json_data)) {
							ReturnData data1 = gson.fromJson(json_data, ReturnData.class);
							// Like DataCommonService, an ok reply's token replaces the stored one.
							if (data1.isOk()) {
								token = data1.getToken();
								// commit writes synchronously, which here happens inside
								// doInBackground.
								pre.edit().putString("token", token).commit();
							}
							return  data1;
						} 
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
		
				@Override
				protected void onPostExecute(ReturnData result) {
					super.onPostExecute(result);
					if (taskCallBack != null) {
						taskCallBack.callback(result);
						
					}
				}
		
			}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	 }
	/**
	 * Closes this screen, returning to whatever started it.
	 */
	public void backHistory(){
	   finish();
	}
	
}
