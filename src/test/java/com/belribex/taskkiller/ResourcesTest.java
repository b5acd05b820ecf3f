/*
 * Inflates each resource named in the spec tables through the real R classes and collects every
 * mismatch in one list, so a single run reports all problems rather than the first. Layouts are
 * checked for ids that must be present or absent and for their view classes. The widget layouts
 * are walked for views RemoteViews may hold, menus are checked for item ids, and preference
 * screens for keys and classes. After that come the stored preference defaults, header fragments,
 * a string array, animations and drawables. words() and pairs() parse the spec strings, and one
 * final assertion fails with the whole list.
 */
package com.belribex.taskkiller;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RemoteViews;

/**
 * Inflates every layout, menu and preference screen the code names, through the real R, and checks
 * that each id the code looks up is there and of the class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** layout: ids=Class ... ; "!id" must be absent; "@android:x" is android.R.id.x. */
	static final String[] LAYOUTS = {
		"about_me: txtversion,txt_programer=TextView",
		"activity_attachment_list: lst_attachment=ListView",
		"activity_category_manager: lstv_categories=ListView edt_category_name=EditText imgb_add_category=TextView",
		"activity_cooperate: edt_cooperator_content=EditText btn_send_mail_to_us=Button",
		"activity_datetime_setting: tm_setting_date_selector=com.belribex.utils.TimeSelector alert_setting_calendar=com.belribex.utils.CalendarView"
			+ " img_alert=ImageView txt_selected_date,txt_delay_days,calendarCenter=TextView calendarLeft,calendarRight=ImageButton spn_setting_alert_selector=Spinner",
		"activity_feedback: lst_feedback=ListView btn_feedback=Button",
		"activity_feedback_detail: lst_fk_detail=ListView btn_fk_write=Button",
		"activity_feedback_writer: edt_feedback_content=EditText btn_feedback_save=Button txt_quick_input=TextView",
		"activity_logon: edt_logon_username,edt_logon_pwd=EditText btn_free_register,btn_logon=Button ly_register=LinearLayout",
		"activity_mail_account_list: lst_mail_account_list=ListView",
		"activity_mail_detail: txt_mail_detail_subject,txt_mail_detail_sender,txt_mail_detail_account,txt_mail_detail_sendtime,txt_mail_id,txt_mail_detail_attachments=TextView"
			+ " btn_mail_detail_delete,btn_mail_detail_addtodo,btn_mail_detail_share,btn_mail_detail_forward,btn_mail_detail_reply=Button"
			+ " wb_email_content=WebView txt_mail_detail_attachments_row,btn_mail_detail_btnrow=LinearLayout",
		"activity_mail_list: txt_mail_empty=TextView @android:list=com.belribex.taskkiller.listview.PullToRefreshListView",
		"activity_mail_reply: edt_reply_mail,edt_reply_subject=EditText btn_mail_detail_share=Button",
		"activity_mantain: edt_taskContent=EditText txt_scan_input,img_sms,txt_paste=TextView txt_task_voice=Button",
		"activity_mostconsume_tasks: lstv_analysis=ListView",
		"activity_my_poster: lst_my_poster=ListView",
		"activity_recorder: txtv_category_name=TextView timer=Chronometer imgBtn_record_voice=Button",
		"activity_register: edt_reg_phone,edt_logon_pwd,edt_reg_checkcode=EditText btn_get_check_sms,btn_reg_register=Button",
		"activity_remind_setting: txt_alert_time,txt_repeat_period=TextView date_picker=DatePicker time_picker=TimePicker",
		"activity_repeat_setting: alert_setting_calendar=com.belribex.utils.CalendarView txtdateinfo,calendarCenter=TextView calendarLeft,calendarRight=ImageButton",
		"activity_report: edt_taskContent=EditText imgv_insert_date,txt_scan_input,img_sms,txt_paste=TextView txt_task_voice=Button",
		"activity_salary: txt_user_avg_salary,txt_task_total,txt_task_finished_count,txt_task_todo_count=TextView btn_share_salary=Button ratebar_self=RatingBar",
		"activity_scan_list: lst_scanlist=ListView btn_import_cancel,btn_import_ok=Button",
		"activity_sub_task: lst_subtask=ListView",
		"activity_task_analysis: lstv_analysis=ListView",
		"activity_task_list_report_editor: edt_task_list_email,edt_task_list_title,edt_list_report_content=EditText btn_send_tasklist_by_email=Button",
		"activity_task_notify: text_greet,txt_famouswords,txt_taskcontent,txt_notify_title,txt_alerttime=TextView notify_title=RelativeLayout",
		"activity_task_report_editor: edt_email,edt_title,edt_report_content=EditText btn_send_by_email=Button",
		"activity_team_member: lst_team=ListView",
		"activity_team_todo_list: lst_team_todo_list=ListView",
		"activity_work_summary: lst_work_summary=ListView txt_title,txt_task_date_range=TextView img_prev,img_next=ImageView",
		"alert_selector: tm_picker=TimePicker",
		"attachment_item: txt_filename,txt_fileSize,txt_createtime,txt_file_icon=TextView img_delete_attachment=ImageView",
		"category_item: txt_category_name=TextView imgb_delete_category=ImageView",
		"feedback_detail_item: txt_fk_detail_content,txt_fk_detail_time,txt_fk_detail_user,txt_fk_detail_id,txt_floor=TextView img_fk_delete=ImageView",
		"feedback_item: txt_feedback_content,txt_feedback_time,txt_feedback_user,txt_feedback_id=TextView",
		"finished_progress_item: txt_feedback_user,txt_feedback_content,txt_feedback_id=TextView",
		"finished_task_item: txttag,txt_duration,txt_category,txtpriority,txt_task_id=TextView ratebar_self=RatingBar",
		"finished_task_tag: txtdatetag=TextView",
		"login_activity: mLocusPassWordView=com.belribex.taskkiller.LocusPassWordView txt_forget_pwd=TextView tvNoSetPassword=View",
		"mail_account_add_form: edt_emailaccount,edt_emailpwd=EditText",
		"mail_account_item: txt_mail_address,txt_mail_password,txt_mail_popserver=TextView img_del_mailaccount=ImageView",
		"mail_item: txt_mail_title,txt_sender,txt_sendtime,txt_email_account,txt_mail_id,txt_email_receive_time,txt_mail_size=TextView",
		"main_activity: lst_tasks=com.belribex.taskkiller.DragListView btn_add_task=View",
		"most_consume_tasks_item: txt_analysis_task,txt_consume_category,txt_consume_status_value,txt_consume_time,txt_most_consume_id=TextView",
		"my_poster_item: txt_my_poster_type,txt_my_poster_content,txt_my_poster_time,txt_my_poster_id=TextView img_delete_poster=ImageView",
		"persisting_tasks_item: txt_analysis_task,txt_persisting_task_id,txt_persisting_task_type,txt_persisting_days=TextView",
		"progress_item: txt_feedback_user,txt_feedback_content,txt_feedback_id=TextView imgtask_alert=ImageView",
		"pull_listview: @android:list=com.belribex.taskkiller.listview.PullToRefreshListView",
		"select_date_form: alert_setting_calendar=com.belribex.utils.CalendarView calendarCenter=TextView calendarLeft,calendarRight=ImageButton",
		"set_password_activity: txt_set_password_tips=TextView lpwv_set_password=com.belribex.taskkiller.LocusPassWordView",
		"sms_item: txt_sms_name,txt_sms_time,txt_sms_content=TextView",
		"task_alert_item: txt_feedback_user=TextView imgtask_alert=ImageView",
		"task_analysis_item: txt_analysis_task=TextView",
		"task_detail_activity: lst_progress=ListView txt_task_content,txt_task_category,txt_task_priority,txt_priority_means,txt_task_plan_time,txt_task_finish_time,txt_task_repeat,txt_task_percent,txt_task_duration=TextView",
		"task_list_item: txttag,txtid,txt_category_type,txtpriority,txt_priority_means,txt_delay_days_tips=TextView"
			+ " prgress_current=com.belribex.utils.VerticalProgressBar img_alert_state=ImageView",
		"task_list_item_widget: txtid,txttag=TextView txt_widget_priority,task_list_item_row=View",
		"task_list_tag_item: txttag,txt_date=TextView !txtid",
		"task_list_widget_form: img_widget_add=ImageView lst_today_task=ListView",
		"task_sub_item: txt_sub_task_content,txt_subtask_finishtime,txt_subtask_id=TextView chk_finish_it=CheckBox img_delete_subtask=ImageView",
		"tasks_sendmail_form: sendto_finished_date_selector=DatePicker",
		"team_item: txt_name,txt_phone,txt_teamid,txt_mytaskcount=TextView img_delete_member=ImageView",
		"team_member_item: txt_phone,txt_username,txt_team_id,txt_user_id=TextView img_delete_member=ImageView",
		"team_qrcode_form: wv_qrcode=WebView",
		"team_todo_feedback_form: rtb_todo=RatingBar",
		"team_todo_list_item: txt_team_todo_content,txt_member_id,txt_todo_create_time,txt_team_todo_id,txt_todo_status,txt_team_todo_direction=TextView"
			+ " img_todo_direction=ImageView",
		"time_selector: txt_hour,txt_minute=TextView img_hour_up,img_hour_down,img_minute_up,img_minute_down=ImageView",
		"timing_form: chm_timer=Chronometer",
		"work_summary_item: txt_task_content,txt_summary_task_id,txt_status,txt_status_value=TextView work_ratingBar=RatingBar",
	};

	/** Layouts a RemoteViews shows: every view in them must be a @RemoteView class. */
	static final String[] REMOTE_LAYOUTS = { "task_list_widget_form", "task_list_item_widget" };

	/** menu: item ids the code handles. */
	static final String[] MENUS = {
		"attachment_list_actionbar: menu_takephoto menu_recording menu_addfiles",
		"category_line:",
		"mail_account_list: menu_new_account menu_refresh_mail",
		"mail_detail: menu_refresh_mail",
		"mail_list: menu_add_account menu_refresh_mail",
		"main_activity: menu_settings menu_finished_tasks menu_task_analysis menu_day_summary menu_week_summary menu_month_summary menu_team_todo menu_feedback menu_private_mall menu_mail_list menu_batch_scan",
		"meeting_recorder:",
		"most_consume_tasks:",
		"my_poster:",
		"private_mall: menu_private_mall_refresh",
		"remind_setting:",
		"sub_task: menu_add_subtask",
		"task_detail_activity: menu_add_progress menu_finish menu_start_date menu_sub_task menu_attachment menu_record menu_mail_report menu_delegate menu_delete",
		"task_pie_chart: action_settings",
		"task_report_editor:",
		"team_member: menu_refresh_team_todolist",
		"team_todo_list: menu_team_qrcode menu_team_member menu_refresh_team_todolist",
		"work_summary_activity_actionbar: action_send_by_mail action_filter_summary",
	};

	/** preference screen: keys=Preference class ... */
	static final String[] PREFS = {
		"pref_general:",
		"pref_user: user_logon_switch=Preference",
		"pref_data: data_backup,data_restore,data_export=Preference",
		"pref_alarm: notifications_new_message_ringtone=RingtonePreference"
			+ " notifications_alarm_ringtone_status,notifications_new_message_vibrate,notifications_unlock_screen=CheckBoxPreference",
		"pref_email: email_reciever=EditTextPreference",
		"pref_category: category_manager=Preference",
		"pref_security: pref_security_switch=CheckBoxPreference pref_security_set_password=Preference",
		"pref_about: about_idodo,about_cooperate,about_qq,about_help,about_update=Preference",
	};

	/**
	 * Each must parse through AnimationUtils; a missing name or a bad file is recorded rather than
	 * thrown.
	 */
	static final String[] ANIMS = { "slide_in_from_right", "slide_out_from_left", "slide_in_from_left",
			"slide_out_from_right", "umeng_fb_slide_in_from_left", "umeng_fb_slide_out_from_right" };
	/**
	 * Each must load and report a positive intrinsic width.
	 */
	static final String[] DRAWABLES = { "alert_on", "alert_off", "idodo", "record_file", "time_up", "time_up_d",
			"time_down", "time_down_d", "todoin", "todoout" };

	/** PreferenceActivity is abstract. */
	public static class Prefs extends PreferenceActivity {
	}

	/**
	 * JUnit builds a new instance per test, so this starts empty; it is a field because
	 * checkRemote adds to it too.
	 */
	final List<String> failures = new ArrayList<String>();

	@Test
	public void everyResourceTheCodeNamesInflates() throws Exception {
		// Wrapping the application in AppTheme lets theme attributes in layouts and menus resolve
		// during inflation.
		Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for (String spec : LAYOUTS) {
			// The text before the first colon is the resource name, e.g. sms_item.
			String name = spec.substring(0, spec.indexOf(':'));
			try {
				// A fresh root per layout, so each lookup sees only this layout's views.
				ViewGroup root = new FrameLayout(ctx);
				inflater.inflate(field(R.layout.class, name), root, true); // attach: time_selector is a <merge>
				for (String[] idCls : pairs(spec)) {
					// A leading ! marks an id that must be missing; the name after it is looked up
					// the same way.
					boolean absent = idCls[0].startsWith("!");
					String id = absent ? idCls[0].substring(1) : idCls[0];
					// @android: is 9 characters long, so @android:list looks up android.R.id.list.
					View v = root.findViewById(id.startsWith("@android:")
							? field(android.R.id.class, id.substring(9)) : field(R.id.class, id));
					// An absent id passes only when null, and its null class is never passed to
					// viewClass; any other id must exist and be an instance of the named class.
					if (absent ? v != null : v == null || !viewClass(idCls[1]).isInstance(v)) {
						failures.add(name + ": " + id + (absent ? " must be absent" : " is " + (v == null ? "missing" : v.getClass().getName())));
					}
				}
			} catch (Throwable e) {
				// Catching Throwable covers a name missing from R as well as any inflation error,
				// so the next layout is still checked.
				failures.add(name + ": " + e);
			}
		}
		for (String name : REMOTE_LAYOUTS) {
			try {
				// Inflated with no parent, so the layout's top view itself is the first one
				// checked.
				checkRemote(name, inflater.inflate(field(R.layout.class, name), null));
			} catch (Throwable e) {
				failures.add(name + ": " + e);
			}
		}

		for (String spec : MENUS) {
			String name = spec.substring(0, spec.indexOf(':'));
			try {
				// A PopupMenu supplies a real Menu to inflate into.
				Menu menu = new PopupMenu(ctx, new View(ctx)).getMenu();
				new MenuInflater(ctx).inflate(field(R.menu.class, name), menu);
				// A spec with nothing after its colon, like category_line:, gives no words, so
				// only its inflation is checked.
				for (String id : words(spec)) {
					if (menu.findItem(field(R.id.class, id)) == null) {
						failures.add("menu " + name + ": no item " + id);
					}
				}
			} catch (Throwable e) {
				failures.add("menu " + name + ": " + e);
			}
		}

		// Only create() is run; every preference screen is added to this one activity in turn, and
		// findPreference searches all of them added so far.
		PreferenceActivity pa = Robolectric.buildActivity(Prefs.class).create().get();
		for (String spec : PREFS) {
			String name = spec.substring(0, spec.indexOf(':'));
			try {
				pa.addPreferencesFromResource(field(R.xml.class, name));
				for (String[] keyCls : pairs(spec)) {
					Preference p = pa.findPreference(keyCls[0]);
					// Class names are short and resolved in android.preference, e.g.
					// CheckBoxPreference.
					if (p == null || !Class.forName("android.preference." + keyCls[1]).isInstance(p)) {
						failures.add(name + ": " + keyCls[0] + " is " + (p == null ? "missing" : p.getClass().getName()));
					}
				}
			} catch (Throwable e) {
				failures.add(name + ": " + e);
			}
		}
		// The reads the code does, with the types it reads them as (a wrong type throws).
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(pa);
		try {
			// Expected after the screens are added: true for the alarm, vibrate and unlock
			// switches; false for the security switch, which fails with its default true if
			// nothing is stored; empty ringtone and mail address; 15 for the mail check period,
			// whether it is stored or absent.
			if (!sp.getBoolean("notifications_alarm_ringtone_status", false) || !sp.getBoolean("notifications_new_message_vibrate", false)
					|| sp.getBoolean("pref_security_switch", true) || !sp.getBoolean("notifications_unlock_screen", false)
					|| !"".equals(sp.getString("notifications_new_message_ringtone", "")) || !"".equals(sp.getString("email_reciever", ""))
					|| sp.getInt(Constant.MAIL_CHECK_PERIOD, 15) != 15) {
				failures.add("preference defaults: " + sp.getAll());
			}
		} catch (ClassCastException e) {
			failures.add("preference types: " + e);
		}
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		// Every header's fragment class must load; a header with no fragment makes Class.forName
		// throw too, and that is recorded the same way.
		pa.loadHeadersFromResource(R.xml.pref_headers, headers);
		for (PreferenceActivity.Header h : headers) {
			try {
				Class.forName(h.fragment);
			} catch (Throwable e) {
				failures.add("pref_headers: " + e);
			}
		}

		if (ctx.getResources().getStringArray(R.array.famous_words).length == 0) {
			failures.add("famous_words is empty");
		}
		for (String a : ANIMS) {
			try {
				AnimationUtils.loadAnimation(ctx, field(R.anim.class, a));
			} catch (Throwable e) {
				failures.add("anim " + a + ": " + e);
			}
		}
		for (String d : DRAWABLES) {
			try {
				// Loaded with a null theme; an intrinsic width of zero or below, as a plain color
				// reports, counts as empty.
				if (ctx.getResources().getDrawable(field(R.drawable.class, d), null).getIntrinsicWidth() <= 0) {
					failures.add("drawable " + d + " is empty");
				}
			} catch (Throwable e) {
				failures.add("drawable " + d + ": " + e);
			}
		}
		// The message starts with the count and puts each failure on its own line; the test passes
		// only when the list is empty.
		assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
	}

	private void checkRemote(String layout, View v) {
		// Checked on the inflated view's own runtime class.
		if (!v.getClass().isAnnotationPresent(RemoteViews.RemoteView.class)) {
			failures.add(layout + ": " + v.getClass().getName() + " is not allowed in RemoteViews");
		}
		// The walk enters every ViewGroup except AdapterViews such as the widget's task list,
		// whose rows come from an adapter rather than from the layout.
		if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				checkRemote(layout, ((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static int field(Class<?> r, String name) throws Exception {
		// Reads a public static int by name; a missing name throws NoSuchFieldException, which
		// every caller records as a failure.
		return r.getField(name).getInt(null);
	}

	private static List<String> words(String spec) {
		List<String> list = new ArrayList<String>();
		// Takes the text after the first ": "; with none, as in meeting_recorder:, it takes the
		// empty string. Splitting on single spaces can yield empty pieces, which are dropped.
		for (String w : spec.substring(spec.indexOf(": ") < 0 ? spec.length() : spec.indexOf(": ") + 2).split(" ")) {
			if (w.length() > 0) {
				list.add(w);
			}
		}
		return list;
	}

	/** "a,b=Cls !c" gives {a,Cls} {b,Cls} {!c,null}. */
	private static List<String[]> pairs(String spec) {
		List<String[]> list = new ArrayList<String[]>();
		for (String w : words(spec)) {
			// A word without =, such as !txtid, gets a null class; otherwise each comma-separated
			// id shares the class after =, so calendarLeft,calendarRight=ImageButton gives two
			// ImageButton pairs.
			String[] idsCls = w.split("=");
			for (String id : idsCls[0].split(",")) {
				list.add(new String[] { id, idsCls.length > 1 ? idsCls[1] : null });
			}
		}
		return list;
	}

	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		// A dotted name is loaded as given; a short one is tried in android.widget, then
		// android.view, then android.webkit, so WebView is found in the third and View in the
		// second.
		if (name.indexOf('.') > 0) {
			return Class.forName(name);
		}
		for (String pkg : new String[] { "android.widget.", "android.view.", "android.webkit." }) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		// Reached only when none of the three packages has the class; the caller records the
		// exception.
		throw new ClassNotFoundException(name);
	}
}
