/*
 * Shows a team's delegated to-dos fetched from a server and lets the user act on each entry
 * through a context menu. onCreate binds the list view to a TeamTodoListAdapter and starts
 * DownloadTeamTodoList with the logon name as team id; the downloaded text goes to
 * adapter.updateData, which the list then displays. The entry's sender gets delete and close in
 * the menu, everyone else gets add-to-local-list and feedback; delete, feedback and close each run
 * their own AsyncTask against the same servlet and then reload the list. Each task turns the
 * title-bar spinner on in onPreExecute and off in onPostExecute.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.belribex.utils.Chinese;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.DialogHelper;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.belribex.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class TeamTodoListActivity extends ActionBarActivity {

	/**
	 * Item ids added in onCreateContextMenu and compared against MenuItem.getItemId() in
	 * onContextItemSelected.
	 */
	final static int MENU_DELETE = 1;
	final static int MENU_ADD_TO_TODO_LIST = 2;
	final static int MENU_FEEDBACK_TODO_LIST = 3;
	final static int MENU_CLOSE = 4;
	final static int MENU_FEEDBACK = 5;

	/**
	 * Shared by onCreate, the context-menu handlers and every task's onPostExecute; rows of
	 * adapter.getData() are looked up by the clicked list position.
	 */
	ListView lstTeamTodo;
	TeamTodoListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which Android requires for window features; every
		// task's setProgressBarIndeterminateVisibility call depends on this feature.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_team_todo_list);
		lstTeamTodo = (ListView) this.findViewById(R.id.lst_team_todo_list);
		adapter = new TeamTodoListAdapter(TeamTodoListActivity.this,
				lstTeamTodo);
		lstTeamTodo.setAdapter(adapter);
		// The logon name doubles as the team id: the download sends the same value as both teamid
		// and senduserid.
		loadData(SettingUtils.getLogonName(TeamTodoListActivity.this));

		// 设置右键菜单
		lstTeamTodo.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				try {
					// Row lookup by clicked position; prefixing "" turns a missing send_user_id
					// into the string "null", so the comparison never throws on it.
					AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
					Map<String, String> item = adapter
							.getData().get(info.position);
					// Sender of the entry sees delete and close; any other member sees add-to-list
					// and feedback, under the same header.
					if (SettingUtils.getLogonName(TeamTodoListActivity.this)
							.equals("" + item.get("send_user_id"))) {
						menu.setHeaderTitle("操作");
						menu.addSubMenu(0, MENU_DELETE, 1, "删除待办");
						menu.addSubMenu(0, MENU_CLOSE, 2, "关闭待办");
					} else {
						menu.setHeaderTitle("操作");
						menu.addSubMenu(0, MENU_ADD_TO_TODO_LIST, 1, "加入待办");
						menu.addSubMenu(0, MENU_FEEDBACK, 2, "反馈结果");
					}

				} catch (Exception ex) {
					// A failure here is only logged, and the menu then gets no items.
					ex.printStackTrace();
				}
			}
		});

		// 设置Action Bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The up arrow is enabled only on API 11 and later; it is handled as android.R.id.home
			// in onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.team_todo_list, menu);
		// Forces every inflated item into the action bar rather than the overflow menu.
		for (int i = 0; i < menu.size(); i++) {
			MenuItemCompat.setShowAsAction(menu.getItem(i),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();
			// Same position lookup as menu creation; the "" prefix turns a missing id or content
			// into "null" before it is sent or stored.
			Map<String, String> row = adapter.getData()
					.get(info.position);
			String todoId = row.get("id") + "";
			String todoContent = row.get("content") + "";
			switch (item.getItemId()) {
			case MENU_DELETE:
				deleteTodoList(SettingUtils.getLogonName(TeamTodoListActivity.this), todoId);
				break;
			case MENU_ADD_TO_TODO_LIST:
				// Inserts into the local database on the UI thread and shows the success toast
				// right after, without checking the insert.
				TeamTodoListActivity.addToDoList(this, todoContent);
				ToastUtils.show(TeamTodoListActivity.this, "操作成功！");
				break;
			case MENU_CLOSE:
				closeTodo(todoId);
				break;
			case MENU_FEEDBACK:
				feedBackResult(todoId);
				break;
			default:
				break;
			}

		} catch (ClassCastException e) {
			e.printStackTrace();
			super.onContextItemSelected(item);
		}
		// Every path returns the superclass result, including for items handled above.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up navigation simply closes this screen.
			this.finish();
			return true;
		}
		// The QR-code and member items fall through to the superclass after handling; only home
		// and refresh return true here.
		if (id == R.id.menu_team_qrcode) {
			showTeamQRCodeForm();
		}
		if (id == R.id.menu_team_member) {
			this.showMemberList();
		}
		if (id == R.id.menu_refresh_team_todolist) {
			loadData(SettingUtils.getLogonName(TeamTodoListActivity.this));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 删除待办
	 */
	private void deleteTodoList(final String userId, final String todoId) {
		// Confirmation dialog; only the positive button starts DeleteTodo, whose onPostExecute
		// reloads the list.
		new AlertDialog.Builder(TeamTodoListActivity.this)
				.setTitle("删除待办")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("删除后接收人将看不到待办,要删吗?")
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new DeleteTodo(userId, todoId).execute("");
								dialog.dismiss();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 反馈结果。
	 */
	private void feedBackResult(final String taskId) {
		// Multi-line input anchored to the top, used as the dialog's whole body.
		final EditText edtFeedbackResult = new EditText(this);
		edtFeedbackResult.setLines(5);
		edtFeedbackResult.setGravity(Gravity.TOP);
		new AlertDialog.Builder(TeamTodoListActivity.this)
				.setTitle("反馈结果")
				.setView(edtFeedbackResult)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("提交",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String result = edtFeedbackResult.getText() + "";
								// Empty text shows a hint, passes false to DialogHelper.close and
								// returns without sending; the submit and cancel paths pass true.
								if (StrUtils.isEmpty(result)) {
									ToastUtils
											.showCenter(
													TeamTodoListActivity.this
															.getApplication(),
													"请填入反馈结果哦");
									DialogHelper.close(dialog, false);
									return;
								}
								
								// The raw text is handed over unencoded; FeedBackTodo encodes it
								// when building the URL.
								new FeedBackTodo(taskId, result)
								.execute("");
								DialogHelper.close(dialog, true);

							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogHelper.close(dialog, true);
					}
				}).show();
	}

	/**
	 * 显示团队成员
	 */
	private void showMemberList() {
		// Login is checked before network, so a logged-out user gets the login message even when
		// offline.
		if (!SettingUtils.isLogon(TeamTodoListActivity.this)) {
			ToastUtils.show(TeamTodoListActivity.this, "您还没有登录哦");
		} else if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			Intent intent = new Intent(TeamTodoListActivity.this,
					TeamMemberActivity.class);
			startActivity(intent);
		} else {
			ToastUtils.show(getApplicationContext(), "还没有联网哦");
		}
	}

	/**
	 * 显示团队二维码
	 */
	private void showTeamQRCodeForm() {
		// Needs both login and network; the else branches pick the message by re-checking login,
		// so a logged-in user without network gets the network message.
		if (SettingUtils.isLogon(TeamTodoListActivity.this)
				&& NetworkUtils.isNetworkConnected(getApplicationContext())) {
			LayoutInflater infl = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View form = infl.inflate(R.layout.team_qrcode_form, null);
			WebView wvQRCode = (WebView) form.findViewById(R.id.wv_qrcode);
			// The WebView fetches the QR image from the code servlet, with the logon name appended
			// after the join-team marker as the encoded content.
			wvQRCode.loadDataWithBaseURL("http://www.taskhub.example",
					"<img src=\"http://www.taskhub.example/servlet/CodeServlet?content=[JOIN_TEAM]"
							+ SettingUtils
									.getLogonName(TeamTodoListActivity.this)
							+ "\"  />", "text/html", "utf-8", null);
			new AlertDialog.Builder(TeamTodoListActivity.this)
					.setTitle("扫码入团")
					.setIcon(android.R.drawable.ic_dialog_info).setView(form)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (!SettingUtils.isLogon(TeamTodoListActivity.this)) {
			ToastUtils.show(TeamTodoListActivity.this, "您还没有登录哦");
		} else {
			ToastUtils.show(getApplicationContext(), "还没有联网哦");
		}
	}

	// 取团队待办列表
	private void loadData(String teamId) {
		// Every caller passes the logon name as teamId; each call starts a new download task.
		new DownloadTeamTodoList(teamId).execute("");
	}

	/**
	 * Static, so any Context can add a local task; looks up the category id by name and inserts
	 * one row into tasks, with createtime and nextwarningtime both from
	 * DateTimeUtils.getDateTimeStr(0) and the type, warning, status, priority and content-type
	 * flags all "0". Opens and closes its own DBHelper per call.
	 */
	public static void addToDoList(Context ctx, String content) {
		Category cate = new Category(ctx);
		String cId = cate.getCategoryIdByName("工作");

		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("tasktype", "0");
		values.put("category_id", cId);
		values.put("createtime", DateTimeUtils.getDateTimeStr(0));
		values.put("nextwarningtime", DateTimeUtils.getDateTimeStr(0));
		values.put("warningtype", "0");
		values.put("status", "0");
		values.put("priority", "0");
		values.put("content_type", "0");
		dbHelper.insert("tasks", values);
		dbHelper.closeclose();
	}

	// 下载待办
	private class DownloadTeamTodoList extends AsyncTask<String, Integer, String> {
		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute; AsyncTask
		 * makes those writes visible to the UI thread.
		 */
		boolean success = false;
		String content = "";
		String teamId = "";

		public DownloadTeamTodoList(String teamId) {
			this.teamId = teamId;
		}

		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			TeamTodoListActivity.this.setProgressBarIndeterminateVisibility(true); // 在标题栏显示进度条
		}

		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected String doInBackground(String... params) {
			// Offline, nothing is fetched, success stays false and onPostExecute shows the error
			// toast.
			if (NetworkUtils.isNetworkConnected(TeamTodoListActivity.this)) {
				boolean dateTimeHasPast = true;
				if (dateTimeHasPast) {
					// 向服务器发出请求
					URL url = null;
					HttpURLConnection urlConn = null;
					InputStreamReader in = null;
					try {
						// teamId goes in unencoded, twice, followed by the device token from
						// Constant.
						String urlStr = "http://www.taskhub.example/servlet/TeamTodoListServlet"
								+ "?action=[GET_TEAM_TODO_LIST]&teamid="
								+ teamId
								+ "&senduserid="
								+ teamId
								+ "&devicetoten=" + Constant.DEVICE_TOKEN;

						// 创建 URL
						url = new URL(urlStr);
						// 获得链接
						urlConn = (HttpURLConnection) url.openConnection();
						// 从服务器获得数据并把服务器数据转换为BufferedReader
						in = new InputStreamReader(urlConn.getInputStream(),
								"GBK");
						// The response is decoded as GBK and appended chunk by chunk to content;
						// the 5240-char buffer only caps each read, not the total size.
						BufferedReader buffer = new BufferedReader(in);
						char[] bb = new char[5240];
						int len = 0;
						while ((len = buffer.read(bb)) != -1) {
							content += new String(bb, 0, len);
						}
						// 检查返回值是否正确
						if (StrUtils.isNotEmpty(content)
								&& content.indexOf("[") == 0) {
							// A response counts as valid only when non-empty and starting with
							// '['; an empty body or any other page leaves success false.
							success = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						try {
							if (in != null) {
								in.close();// 关闭流
							}
							// Runs even when the request failed; any exception here is only
							// logged.
							urlConn.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			// Returns null; the result travels through the success and content fields instead.
			return null;
		}

		// onProgressUpdate方法用于更新进度信息
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(String result) {
			// Shows the error toast unless the request succeeded with content; a parsed count of 0
			// triggers a hint about members joining the team.
			if (this.success) {
				if (StrUtils.isNotEmpty(content)) {
					int count = adapter.updateData(content);
					if (count == 0) {
						ToastUtils
								.show(getApplicationContext(),
										"当团队成员装有idodo并加入您团队后可看到委派的任务");
					}
					// Re-setting the adapter and notifying forces the list to redraw with the new
					// rows.
					lstTeamTodo.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					ToastUtils.show(getApplicationContext(), "网络不稳定,数据出错了");
				}
			} else {
				ToastUtils.show(getApplicationContext(), "网络不稳定,数据出错了");
			}
			// The spinner is turned off on every branch.
			TeamTodoListActivity.this
					.setProgressBarIndeterminateVisibility(false);
		}

		// onCancelled方法用于在取消执行中的任务时更改UI
		@Override
		protected void onCancelled(String result) {
		}
	}

	// 删除待办
	private class DeleteTodo extends AsyncTask<String, Integer, String> {
		boolean success = false;
		String content = "";
		String teamId = "";
		String todoId = "";

		public DeleteTodo(String teamId, String todoId) {
			this.teamId = teamId;
			this.todoId = todoId;
		}

		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			TeamTodoListActivity.this.setProgressBarIndeterminateVisibility(true); // 在标题栏显示进度条
		}

		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected String doInBackground(String... params) {
			// Same request and read pattern as the download task, with the delete action and the
			// entry id.
			if (NetworkUtils.isNetworkConnected(TeamTodoListActivity.this)) {
				boolean dateTimeHasPast = true;
				if (dateTimeHasPast) {
					// 向服务器发出请求
					URL url = null;
					HttpURLConnection urlConn = null;
					InputStreamReader in = null;
					try {
						String urlStr = "http://www.taskhub.example/servlet/TeamTodoListServlet"
								+ "?action=[DELETE_TEAM_TODO_LIST]" + "&id="
								+ todoId;

						// 创建 URL
						url = new URL(urlStr);
						// 获得链接
						urlConn = (HttpURLConnection) url.openConnection();
						// 从服务器获得数据并把服务器数据转换为BufferedReader
						in = new InputStreamReader(urlConn.getInputStream(),
								"GBK");
						BufferedReader buffer = new BufferedReader(in);
						char[] bb = new char[5240];
						int len = 0;
						while ((len = buffer.read(bb)) != -1) {
							content += new String(bb, 0, len);
						}
						// 检查返回值是否正确
						if (StrUtils.isNotEmpty(content)
								&& content.indexOf("[") == 0) {
							// success is set here but onPostExecute does not read it.
							success = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						try {
							if (in != null) {
								in.close();// 关闭流
							}
							urlConn.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		// onProgressUpdate方法用于更新进度信息
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(String result) {
			// The raw response goes to adapter.updateData whatever its content, then loadData
			// fetches the list again; since execute runs the new task's onPreExecute immediately,
			// the next call turns off the spinner that reload just turned on.
			adapter.updateData(content);
			loadData(SettingUtils.getLogonName(TeamTodoListActivity.this));
			TeamTodoListActivity.this
					.setProgressBarIndeterminateVisibility(false);
		}

		// onCancelled方法用于在取消执行中的任务时更改UI
		@Override
		protected void onCancelled(String result) {
		}
	}
	
	// 反馈任务
	private class FeedBackTodo extends AsyncTask<String, Integer, String> {
		boolean success = false;
		String content = "";
		String taskId = "";
		String feedback = "";
		
		/**
		 * taskId is the entry's id from the row and feedback is the text the user typed.
		 */
		public FeedBackTodo(String taskId, String feedback) {
			this.taskId = taskId;
			this.feedback = feedback;
		}

		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			TeamTodoListActivity.this
					.setProgressBarIndeterminateVisibility(true); // 在标题栏显示进度条
		}

		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected String doInBackground(String... params) {
			if (NetworkUtils.isNetworkConnected(TeamTodoListActivity.this)) {
				boolean dateTimeHasPast = true;
				if (dateTimeHasPast) {
					// 向服务器发出请求
					URL url = null;
					HttpURLConnection urlConn = null;
					InputStreamReader in = null;
					try {
						// Only the feedback text is encoded, through Chinese.URLEncode; taskId
						// goes in as is.
						String urlStr = "http://www.taskhub.example/servlet/TeamTodoListServlet"
								+ "?action=[FEEDBACK_TEAM_TODO_LIST]&id="
								+ taskId + "&feedback=" + Chinese.URLEncode(feedback);
						// 创建 URL
						url = new URL(urlStr);
						// 获得链接
						urlConn = (HttpURLConnection) url.openConnection();
						// 从服务器获得数据并把服务器数据转换为BufferedReader
						in = new InputStreamReader(urlConn.getInputStream(),
								"GBK");
						BufferedReader buffer = new BufferedReader(in);
						char[] bb = new char[5240];
						int len = 0;
						while ((len = buffer.read(bb)) != -1) {
							content += new String(bb, 0, len);
						}
						// 检查返回值是否正确
						if (StrUtils.isNotEmpty(content)
								&& content.indexOf("[") == 0) {
							// As in the other tasks, the response must start with '['.
							success = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						try {
							if (in != null) {
								in.close();// 关闭流
							}
							urlConn.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		// onProgressUpdate方法用于更新进度信息
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(String result) {
			// Same follow-up as delete: pass the response to the adapter, reload, hide the
			// spinner.
			adapter.updateData(content);
			loadData(SettingUtils.getLogonName(TeamTodoListActivity.this));
			TeamTodoListActivity.this
					.setProgressBarIndeterminateVisibility(false);
		}

		// onCancelled方法用于在取消执行中的任务时更改UI
		@Override
		protected void onCancelled(String result) {
		}
	}
	

	// 评价任务
	private class CloseTodo extends AsyncTask<String, Integer, String> {
		boolean success = false;
		String content = "";
		String taskId = "";
		/**
		 * The RatingBar value, kept as a float, so three stars is sent as "&appraise=3.0".
		 */
		float appraise = 0;

		public CloseTodo(String taskId, float appraise) {
			this.taskId = taskId;
			this.appraise = appraise;
		}

		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			TeamTodoListActivity.this
					.setProgressBarIndeterminateVisibility(true); // 在标题栏显示进度条
		}

		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected String doInBackground(String... params) {
			// Same request and read pattern, with the close action, the entry id and the rating.
			if (NetworkUtils.isNetworkConnected(TeamTodoListActivity.this)) {
				boolean dateTimeHasPast = true;
				if (dateTimeHasPast) {
					// 向服务器发出请求
					URL url = null;
					HttpURLConnection urlConn = null;
					InputStreamReader in = null;
					try {
						// Float concatenation renders a rating of 4 as "4.0" in the query string.
						String urlStr = "http://www.taskhub.example/servlet/TeamTodoListServlet"
								+ "?action=[CLOSE_TEAM_TODO_LIST]&id="
								+ taskId
								+ "&appraise=" + appraise;
						// 创建 URL
						url = new URL(urlStr);
						// 获得链接
						urlConn = (HttpURLConnection) url.openConnection();
						// 从服务器获得数据并把服务器数据转换为BufferedReader
						in = new InputStreamReader(urlConn.getInputStream(),
								"GBK");
						BufferedReader buffer = new BufferedReader(in);
						char[] bb = new char[5240];
						int len = 0;
						while ((len = buffer.read(bb)) != -1) {
							content += new String(bb, 0, len);
						}
						// 检查返回值是否正确
						if (StrUtils.isNotEmpty(content)
								&& content.indexOf("[") == 0) {
							success = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						try {
							if (in != null) {
								in.close();// 关闭流
							}
							urlConn.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		// onProgressUpdate方法用于更新进度信息
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(String result) {
			// Same follow-up as delete and feedback: pass the response to the adapter, reload,
			// hide the spinner.
			adapter.updateData(content);
			loadData(SettingUtils.getLogonName(TeamTodoListActivity.this));
			TeamTodoListActivity.this.setProgressBarIndeterminateVisibility(false);
		}

		// onCancelled方法用于在取消执行中的任务时更改UI
		@Override
		protected void onCancelled(String result) {
		}
	}
	/**
	 * Asks for a rating before closing; the inflated form must contain rtb_todo.
	 */
	private void closeTodo(final String todoId) {
		LayoutInflater infl = LayoutInflater.from(TeamTodoListActivity.this);
		View view = infl.inflate(R.layout.team_todo_feedback_form, null);
		final RatingBar rtb = (RatingBar) view.findViewById(R.id.rtb_todo);
		new AlertDialog.Builder(TeamTodoListActivity.this).setTitle("评价结果")
				.setView(view).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("完成", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						float appraise = rtb.getRating();
						// Any rating under 1, such as 0, is rejected with a hint and the dialog is
						// closed with false; from 1 upward CloseTodo is started and close gets
						// true.
						if (appraise < 1) {
							ToastUtils.showCenter(TeamTodoListActivity.this,
									"给个评价哦");
							DialogHelper.close(dialog, false);
						} else {
							new CloseTodo(todoId, appraise).execute("");
							DialogHelper.close(dialog, true);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel sends nothing and closes with true, as the submit path does.
						DialogHelper.close(dialog, true);
					}
				}).show();
	}
}
