/*
 * Shared constants with no logic: servlet URLs on one host, SMTP settings for the service mailbox,
 * request codes for activity results, preference and extra keys, status and type codes, and
 * display strings. Most are public static, and many are not final, so any class can read them and
 * code can also reassign them. The priority tables are parallel arrays indexed by the same
 * quadrant number.
 */
package com.belribex.taskkiller;

public class Constant {

	/**
	 * All servlet endpoints sit on the same host as HOST_BASE; a change of host means editing
	 * every one of these strings.
	 */
	public final static String FEEDBACK_SERVLET_URL = "http://www.taskapp.example/servlet/FeedbackServlet";
	public final static String TEAM_TODO_LIST_URL = "http://www.taskapp.example/servlet/TeamTodoListServlet";
	public final static String QR_CODE_URL = "http://www.taskapp.example/servlet/CodeServlet";
	public final static String FRIENDS_URL = "http://www.taskapp.example/servlet/FriendServlet";
	public final static String SHARE_TASK_SERVLET_URL = "http://www.taskapp.example/servlet/ShareTaskServlet";
	public final static String POSTER_SERVLET_URL = "http://www.taskapp.example/servlet/PosterServlet";
	public final static String USER_SERVLET_URL = "http://www.taskapp.example/servlet/UserServlet";
	public final static String AD_SERVLET_URL = "http://www.taskapp.example/servlet/AdServlet";
	static final String HOST_BASE = "http://www.taskapp.example";

	/**
	 * Not assigned here, so it is null until other code stores a token in it.
	 */
	public static String DEVICE_TOKEN;

	public static int MAIL_CHECK_REQUEST_CODE = 1000;
	public static String MAIL_CHECK_PERIOD = "MAIL_CHECK_PERIOD";
	public static int MAIL_CHECK_DEFAULT_PERIOD = 15;
	/**
	 * Host and port are kept as strings; the port is the plain SMTP port 25.
	 */
	public static String ServerHost = "smtp.taskapp.example";
	public static String ServerPort = "25";
	public static String ServiceMailUserName = "service@taskapp.example";
	public static String ServiceMailPassword = "YOUR_MAIL_PASSWORD";
	public static String ServicAddress = "service@taskapp.example";
	public static String SELF = "-9999";

	/**
	 * Completion status is kept as the text "1" or "0", not as a boolean or an int.
	 */
	public static final String STATUS_FINISHED = "1";
	public static final String STATUS_UNFINISHED = "0";

	public static final int READING_HOUR_PERIOD = 1;

	// 事项的完成状态
	public static final int TOBE_CONFIRM_TODO = 100;
	public static final int FINISHED_TODO = 100;

	// 最近的任务
	public static int TODAY = 0;
	public static int TOMORROW = 1;
	public static int AFTER_TOMORROW = 2;
	public static int FUTURE = 3;

	public static String LATEST_CATEGORY_NAME = "LATEST_CATEGORY_NAME";

	/**
	 * Content type codes: 0 text, 1 picture, 2 recording.
	 */
	public static int PIC_TYPE = 1;
	public static int RECORD_TYPE = 2;
	public static int TEXT_TYPE = 0;

	public static int SINGLE_SCAN_REQUEST = 4321;
	/**
	 * Key and values for the scan mode extra; SCAN_FROM and SCAN_FROM_SUB_TASK form a second key
	 * and value pair.
	 */
	public static String SCAN_TYPE = "SCAN_TYPE";
	public static String BATCH_SCAN = "BATCH";
	public static String SINGLE_SCAN = "SINGLE_SCAN";
	public static String SCAN_FROM = "SCAN_FROM";
	public static String SCAN_FROM_SUB_TASK = "SUB_TASK";

	/**
	 * Category labels for posts, indexed 0 to 4.
	 */
	public static final String[] POST_TYPE = new String[] { "招聘", "求职", "出租",
			"出售", "求租" };

	/**
	 * Works out to 60 * 1000 * 5 = 300000, which is five minutes if read as milliseconds.
	 */
	public static long NOTIFY_PERIOD = 60 * 1000 * 5;
	public static int PICK_CONTACT_REQUEST_CODE = 5555;

	/**
	 * Four quadrants made from importance and urgency; PRIORITY_METHOD and the rows of
	 * PRIORITY_METHOD_MEANS use the same index, and each of those rows holds six descriptive
	 * strings.
	 */
	public static String[] PRIORITY = { "重要紧急", "重要不紧急", "不重要紧急", "不重要不紧急" };

	public static String[] PRIORITY_METHOD = { "马上执行", "制定工作计划", "交由下属解决",
			"对他说不" };
	public static String[][] PRIORITY_METHOD_MEANS = {
			{ "非常紧迫的内容,工作危机处理,Deadline!",
					"真有那么多工作吗？80%的原因是重要不紧急的工作没有处理好。", "立即去做", "压力增大,产生危机",
					"越少越好", "疲于处理危机", },
			{ "制定工作计划,提升工作效能的重要工作", "不拖延,避免变成重要紧急的事情", "有计划办理",
					"忙碌但不盲目", "分解任务,确定目标,做好计划,先紧后松", "避免变成危机", },
			{ "不速之客到访,临时安排的工作", "如何减少这类工作", "交给别人去做", "授权", "忙碌又盲目",
					"无好处,忙碌盲目的源头" },
			{ "上网、闲聊、游戏、购物等", "如果在工作,这是工作吗?", "尽量别做", "浪费生命", "偶尔为之",
					"放松但对工作无益" } };

	/**
	 * Text, image, title and target link used when sharing the app.
	 */
	public static String SHARE_CONTENT = "不挨批提高工作的效率的待办小工具,亲,你不试试吗？下载地址:http://www.taskapp.example";
	public static String SHARE_IMAGE = "http://www.taskapp.example/idodo.png";
	public static String SHARE_TITLE = "不挨批提高工作效率的小工具";
	public static String SHARE_TARGET_URL = "http://www.taskapp.example";

	/**
	 * Preference key for the developer name; the default value is shown until the user edits it.
	 */
	public static String DEVELOPER_NAME = "DEVELOPER_NAME";
	public static String DEVELOPER_NAME_DEFAULT_VALUE = "devgroup(点击可修改)";

	/** 第一次使用app的时间 */
	public static String SHARE_FIRST_USE_TIME = "SHARE_FIRST_USE_TIME";

	/** 用户分享的状态 */
	public static String SHARE_STATUS = "SHARE_STATUS";
	/**
	 * SHARE_HAS_SHARED is the text stored as a value; SHARE_FREE_MAX_DAYS is a count of 7.
	 */
	public static String SHARE_HAS_SHARED = "TRUE";
	public static int SHARE_FREE_MAX_DAYS = 7;

	/**
	 * A request code and a result code paired for the add-account screen.
	 */
	public static final int MAIL_ADD_ACCOUNT_REQUEST = 9000;
	public static final int MAIL_ADD_ACCOUNT_RESULT = 9001;

	public static final String DEFAULT_TASK = "能做工作总结的待办提醒";

	public static final String userLogonUsernameKey = "user_logon_username";

	public static String WORK_SUMMARY_FILTER = "WORK_SUMMARY_FILTER";
	/**
	 * Filter values for the work summary: 0 all, 1 in progress, 3 finished. No constant here uses
	 * 2.
	 */
	public final static int GOING_TASKS = 1;
	public final static int FINISHED_TASKS = 3;
	public final static int ALL_TASKS = 0;

	public final static int FILE_SELECT_REQUEST = 7777;
	/**
	 * Short column keys used for typed name and value entries.
	 */
	public static final String COLUMN_TYPE = "CT";
	public static final String COLUMN_VALUE = "CV";
	public static final String COLUMN_NAME = "CN";
	public static final String ADDRESS = "ADDRESS";
	public static final String BACKUP_XML = "xml";
	public static final String BACKUP_JSON = "json";

	public static final String CLOSE_TEAM_TODO_LIST = "[CLOSE_TEAM_TODO_LIST]";
	public static final String DELETE_FROM_TEAM = "[DELETE_FROM_TEAM]";
	public static final String DELETE_TEAM_TODO_LIST = "[DELETE_TEAM_TODO_LIST]";
	public static final String FEEDBACK_TEAM_TODO_LIST = "[FEEDBACK_TEAM_TODO_LIST]";
	public static final String GET_TEAM_TODO_LIST = "[GET_TEAM_TODO_LIST]";
	public static final String GET_TEAM_MEMBERS = "[GET_TEAM_MEMBERS]";
	public static final String JOIN_TEAM = "[JOIN_TEAM]";
	public static final String PUBLISH_TEAM_TODO = "[PUBLISH_TEAM_TODO]";
	public static final int REPORT_PROGRESS_REQUEST = 9999;

	public static final String LATITUDE = "LATITUDE";
	public static final String LONTITUDE = "LONTITUDE";
	public static final int SELECT_SMS_REQUEST = 1234;

	public static final int CAMERA_RESULT = 8888;
	public static final int MESSAGE_NOTIFY_REPEAT = 11111;
}
