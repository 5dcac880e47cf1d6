/*
 * A single-screen lookup UI where find appends each IpLocationEx result to a running log in text1.
 * An options menu clears the log, looks up this device's address, updates the database or opens
 * web pages. update runs on an AsyncTask and asks a web API for the device address and latest
 * database version. When the server has a newer version, it downloads the file into the cache
 * directory and hands it to IpLocationEx.update, then refreshes the title on the UI thread.
 */
package net.priletro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends ActionBarActivity implements
		View.OnClickListener {
	static final String $17MON_FAQ = "http://tool.iplookup.example/ipdbfaq.html";
	static final String $17MON = "http://tool.iplookup.example/";
	IpLocationEx ip;
	/**
	 * Device address from the API's first field, shared by the menu and find. It stays null until
	 * an update call has parsed a response.
	 */
	String local;

	@InjectView(R.id.edit1)
	EditText edit1;
	@InjectView(R.id.button1)
	Button button1;
	@InjectView(R.id.text1)
	TextView text1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.inject(this);
		ip = new IpLocationEx(this);

		button1.setOnClickListener(this);
		refresh();
		// A silent startup check: with neither tips nor loc set, a failure shows no toast and no
		// lookup follows.
		update(false, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat
				.setShowAsAction(menu.add(Menu.NONE, 4097, Menu.NONE, "清空"),
						MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 4098, Menu.NONE, "本机IP"),
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 4099, Menu.NONE, "更新"),
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 4100, Menu.NONE, "帮助"),
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 4101, Menu.NONE, "IPLOOKUP.EXAMPLE"),
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 4102, Menu.NONE, "关于"),
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 4097: {
			text1.setText(null);
		}
			break;
		case 4098: {
			// Reuses the address cached by an earlier update. Otherwise it fetches the address,
			// and loc=true looks it up in onPostExecute.
			if (TextUtils.isEmpty(local) == false) {
				find(local);
			} else {
				update(false, true);
			}
		}
			break;
		case 4099: {
			update(true, false);
		}
			break;
		case 4100: {
			Common.web(this, $17MON_FAQ);
		}
			break;
		case 4101: {
			Common.web(this, $17MON);
		}
			break;
		case 4102: {
			new AlertDialog.Builder(this)
					.setTitle(String.format("IPLOOKUPDB V%s", Common.getAppVersion(this)))
					.setIcon(R.drawable.ic_launcher)
					.setMessage(
							"IPLOOKUP IP 数据库是全球最专业的 IP 数据库，我们基于 BGP/ASN 数据对 IP 数据进行标注，准确度极高，我们提供免费版本，也有付费服务版本，欢迎大家使用～\n版权所有 2013 - 2014")
					.setPositiveButton("IPLOOKUP.EXAMPLE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Common.web(MainActivity.this, $17MON);
						}
					}).setNeutralButton("关闭", null).create().show();
		}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void refresh() {
		setTitle(String.format("IPLOOKUP(%1$d)", ip.version()));
	}

	/**
	 * tips shows the outcome as an updated, already-current or failure toast, and loc looks up
	 * local once the task ends.
	 */
	void update(final boolean tips, final boolean loc) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet("http://api.iplookup.example/api.php?a=ipdb");
				try {
					HttpResponse resp = client.execute(get);
					// response: local ip|database version|download url
					String[] ss = EntityUtils.toString(resp.getEntity()).split(
							"\\|");
					local = ss[0];
					int version = Integer.parseInt(ss[1]);
					// Only a strictly higher server version downloads: local 20 against server 21
					// downloads, while 21 against 21 leaves result false.
					if (ip.version() < version) {
						get = new HttpGet(ss[2]);
						resp = client.execute(get);
						InputStream is = resp.getEntity().getContent();
						// A random UUID name gives each download its own temporary file, deleted
						// once ip.update has returned.
						File file = new File(getBaseContext().getCacheDir(), UUID.randomUUID().toString());
						// A non-200 status short-circuits, so the body is never written. Any false
						// in this chain becomes the IOException below and takes the shared failure
						// path.
						boolean saved = resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK
								&& Common.stream2file(is, file);
						is.close();
						saved = saved && ip.update(file);
						file.delete();
						if (saved == false) {
							throw new IOException("database not saved");
						}
						result = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (tips || loc) {
						// Toasts must be shown on the UI thread, so the failure message is posted
						// to the main looper from doInBackground.
						new Handler(getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), String.format(
										"%s失败，请保持网络畅通。", loc ? "查询本机IP" : "更新"),
										Toast.LENGTH_LONG).show();
							}
						});
					}
					// null: failed, neither updated nor up to date
					result = null;
				}
				client.getConnectionManager().shutdown();
				return result;
			}

			@Override
			protected void onPostExecute(Boolean updated) {
				refresh();
				// A null result skips this toast because the failure toast was already posted from
				// the background.
				if (tips && updated != null) {
					Toast.makeText(getBaseContext(),
							updated ? "更新成功" : "已经最新", Toast.LENGTH_LONG)
							.show();
				}
				// local is set before the version is parsed, so this lookup still runs when a
				// later step of update failed.
				if (loc && TextUtils.isEmpty(local) == false) {
					find(local);
				}
			}
		}.execute();
	}

	public void onClick(View v) {
		find();
	}

	void find() {
		find(null);
	}

	/**
	 * A null text reads from edit1, and empty input is ignored. Each result goes above the earlier
	 * text1 content, separated by a rule line.
	 */
	void find(String text) {
		if (text == null) {
			text = edit1.getText().toString();
		}
		if (TextUtils.isEmpty(text) == false) {
			String[] sa = ip.find(text);
			text1.setText(String.format("%1$s\n%2$s\n==========\n%3$s", text,
					TextUtils.join(" ", sa), text1.getText()));
		}
	}
}
