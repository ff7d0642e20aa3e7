/*
 * Shows an exit confirmation screen. When a network is available, it fetches a list of other apps
 * from a server and shows them in a grid; otherwise it shows a fallback layout. onCreate starts
 * MoreAppsTask, which posts a form field and parses the JSON reply in the background. On the UI
 * thread it then refills the four static lists and binds them to the grid through MoreAppsAdapter.
 * Entry i of each list describes the same app, so the grid click handler can read the link at the
 * clicked position.
 */
package destiny.sketchphotopro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Exit extends Activity {

	Button btnyes, btnno;
	LinearLayout ll_exit;
	public static ArrayList<String> pid = new ArrayList<String>();
	public static ArrayList<String> pname = new ArrayList<String>();
	public static ArrayList<String> plink = new ArrayList<String>();
	public static ArrayList<String> pimg = new ArrayList<String>();
	ImageView iv_exit;
	GridView gv;
	JSONArray contacts = null;
	/**
	 * The server address can be overridden through a system property; otherwise the built-in
	 * default is used.
	 */
	private String url = System.getProperty("sketchphotopro.url",
			"http://0.0.0.0/json_data/destiny_3.php");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_layout);
		btnyes = (Button) findViewById(R.id.btnyes);
		btnno = (Button) findViewById(R.id.btnno);
		iv_exit = (ImageView) findViewById(R.id.iv_exit);
		ll_exit = (LinearLayout) findViewById(R.id.ll_exit);
		gv = (GridView) findViewById(R.id.gridView2);

		// Online, the fallback layout is hidden and the grid waits for fetched apps; offline, the
		// grid is hidden and the fallback is shown.
		if (isOnline()) {
			new MoreAppsTask(this).execute();
			ll_exit.setVisibility(View.GONE);
		} else {
			ll_exit.setVisibility(View.VISIBLE);
			gv.setVisibility(View.GONE);
		}

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// plink is the same list object the adapter was built from, so the clicked
					// position picks the matching app link; any failure to open it is only logged.
					Uri uri = Uri.parse(plink.get(position));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
					Log.e("log_tag", "Error opening link " + e.toString());
				}
			}
		});

		btnyes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tell the other open activities to close as well
				sendBroadcast(new Intent("ACTION_CLOSE"));
				finish();
			}
		});
		btnno.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Splash.class);
				// CLEAR_TOP removes activities above an existing Splash instance in the task
				// instead of stacking another copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				Exit.this.finish();
			}
		});
	}

	/**
	 * A null active network counts as offline; otherwise the network must be connected or in the
	 * middle of connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Leaving this empty makes the back key do nothing, so the screen is left only through the Yes
	 * or No buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The row count comes from the name list, so the other three lists must be at least as long.
	 */
	public class MoreAppsAdapter extends BaseAdapter {
		public TextView txtpid, txtname, txtlink, txtaclink;
		public ArrayList<String> itempid = new ArrayList<String>();
		public ArrayList<String> itempname = new ArrayList<String>();
		public ArrayList<String> itemlink = new ArrayList<String>();
		public ArrayList<String> itemimg = new ArrayList<String>();
		private Context context = null;
		ImageView imgicon;
		LayoutInflater inflater;

		public MoreAppsAdapter(ArrayList<String> itempid,
				ArrayList<String> itempname, ArrayList<String> itemlink,
				ArrayList<String> itempimg, Context context) {
			this.itempid = itempid;
			this.itempname = itempname;
			this.itemlink = itemlink;
			this.context = context;
			this.itemimg = itempimg;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return itempname.size();
		}

		/**
		 * Returns the position itself rather than a list element.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row, sets the app name, and has Picasso load the icon URL into the image view
		 * asynchronously.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = ((Activity) context).getLayoutInflater().inflate(
					R.layout.start_exit_list, parent, false);

			txtname = (TextView) v.findViewById(R.id.listpname1);
			imgicon = (ImageView) v.findViewById(R.id.imgcmprod1);

			txtname.setText(itempname.get(position));
			Picasso.with(getApplicationContext())
					.load(itemimg.get(position))
					.into(imgicon);

			return v;

		}

	}

	/**
	 * doInBackground only stores the parsed reply in jobj and returns null; onPostExecute then
	 * reads jobj on the UI thread.
	 */
	public class MoreAppsTask extends
			AsyncTask<Void, Void, String> {
		InputStream in;
		Context c;
		int Scode;
		JSONObject jobj = null;
		JSONArray jary;

		public MoreAppsTask(Context c) {
			this.c = c;
		}

		@Override
		protected String doInBackground(Void... params) {

			HttpClient hc = new DefaultHttpClient();
			HttpPost hp = new HttpPost(url);
			HttpResponse res;
			try {

				List<NameValuePair> mylist = new ArrayList<NameValuePair>();
				// The request body is a single form field with the value "2".
				mylist.add(new BasicNameValuePair("developername", "2"));
				hp.setEntity(new UrlEncodedFormEntity(mylist));
				res = hc.execute(hp);
				Scode = res.getStatusLine().getStatusCode();

			} catch (Exception e) {
				Log.e("Fail 1", e.toString());
				hc.getConnectionManager().shutdown();
				// If the request itself fails, jobj stays null and the client is shut down.
				return (null);
			}
			try {
				HttpEntity httpEntity = res.getEntity();
				in = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "iso-8859-1"), 8);

				StringBuilder sb = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
					System.out.println(sb);
				}

				// Read or parse errors are swallowed, leaving jobj null; the finally block still
				// closes the stream and shuts down the client.
				jobj = new JSONObject(sb.toString());
			} catch (Exception e) {
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
				hc.getConnectionManager().shutdown();
			}

			return (null);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Clearing first means a rerun replaces earlier entries instead of appending to
				// them; if jobj is null, the catch below logs the error and the lists stay empty.
				pid.clear();
				pname.clear();
				pimg.clear();
				plink.clear();
				jary = jobj.optJSONArray("data");
				// The adapter is set only for a present, non-empty data array; an empty reply
				// leaves the grid unchanged.
				if (jary != null && jary.length() != 0) {
					for (int i = 0; i < jary.length(); i++) {

						JSONObject j = jary.optJSONObject(i);
						// optString gives an empty string for a missing key, so all four lists
						// still grow together.
						pid.add(j.optString("id"));
						pname.add(j.optString("app_name"));
						plink.add(j.optString("app_link"));
						pimg.add(j.optString("app_icon"));
					}

					MoreAppsAdapter adapter = new MoreAppsAdapter(
							pid, pname, plink, pimg, c);
					gv.setAdapter(adapter);

				}

			} catch (Exception e) {
				Log.e("log_tag", "Error parsing data " + e.getMessage());
			}
		}

	}

}
