/*
 * Relative request paths for the member server, kept as string constants grouped by feature, with
 * no state or methods. Callers join a path after a base address and then add their own parameters:
 * LoginActivity posts to AppConfig.getMemberApi() + LOGIN, while LeadMajorActivity and
 * BookRecommandActivity pass the joined address to StringUtils.buildUrl with time and pkey values.
 * Every value here starts with a slash, so joining it to a base that ends in a slash gives a
 * double slash. These are compile-time constants, so Java copies their values into each class that
 * uses them, and changing a path means rebuilding those classes too.
 */
package com.obdera.chinaacc.ebook.pad.app.config;

/**
 * 接口地址
 * <p>
 * 均为接口路径, 拼接在会员接口地址(AppConfig.getMemberApi())之后。
 */
public class ApiUrls {

    // ---------------- 用户、专业 ----------------
    /** 登录 */
    public static final String LOGIN = "/api/user/login";
    /** 专业及子专业目录(XML) */
    public static final String CLASS_LIST = "/api/major/classList";
    /** 所选专业的推荐书籍 */
    public static final String RECOMMEND_BOOKS = "/api/book/recommend";

    // ---------------- 书城、书架 ----------------
    /** 书城书籍列表 */
    public static final String BOOK_LIST = "/api/book/list";
    /** 用户已购书籍(按专业) */
    public static final String USER_ORDER_BOOK = "/api/book/userOrderBooks";
    /** 用户全部书籍 */
    public static final String GET_ALL_MY_BOOK = "/api/book/myBooks";
    /** 书籍下载地址 */
    public static final String BOOK_DOWNLOAD_PATH = "/api/book/downloadPath";
    /** 书籍密钥 */
    public static final String GET_BOOK_KEY = "/api/book/key";
    /** 删除书籍 */
    public static final String DELETE_BOOK = "/api/book/delete";
    /** 书籍勘误 */
    public static final String BOOK_CORRIGENDUM = "/api/book/corrigendum";
    /** 提交勘误 */
    public static final String CORRIGENDUM_PATH = "/api/book/corrigendumSubmit";

    // ---------------- 阅读 ----------------
    /** 书籍目录 */
    public static final String catalogUrl = "/api/ebook/catalog";
    /** 阅读页内取书籍目录 */
    public static final String ebookContentApi = "/api/ebook/content";
    /** 章节内容 */
    public static final String chapterContentUrl = "/api/ebook/chapterContent";
    /** 获取笔记、书签等阅读记录 */
    public static final String actionNoteUrl = "/api/ebook/actionNotes";
    /** 上传阅读记录 */
    public static final String uploadActionNoteUrl = "/api/ebook/uploadActionNotes";

    // ---------------- 订单、支付 ----------------
    /** 创建订单 */
    public static final String CREATE_ORDER = "/api/order/create";
    /** 查询外部订单 */
    public static final String QUERY_EXTERNAL_ORDER = "/api/order/queryExternal";
    /** 订单中的书籍 */
    public static final String ORDER_BOOKS = "/api/order/books";
    /** 订单支付状态 */
    public static final String CHECK_ORDER = "/api/order/check";
    /** 支付宝订单签名 */
    public static final String ALIPAY_SIGN = "/api/alipay/sign";
    /** 支付宝异步通知 */
    public static final String ALIPAY_NOTIFY = "/api/alipay/notify";
    /** 支付宝异步通知(新版SDK) */
    public static final String ALIPAY_NOTIFY_V2 = "/api/alipay/notifyV2";

    // ---------------- 题库 ----------------
    /** 章节试题 */
    public static final String GET_QUES = "/api/exam/questions";
    /** 收藏试题id */
    public static final String GET_FAV_QUES_IDS = "/api/exam/favQuesIds";
    /** 用户错题、收藏题 */
    public static final String GET_MEMBER_QUES = "/api/exam/memberQuestions";
    /** 删除(移入回收站)试题 */
    public static final String KILL_QUES = "/api/exam/killQuestions";
    /** 清空回收站 */
    public static final String QUES_OPERATE = "/api/exam/operate";
    /** 试题作答记录 */
    public static final String QUESTION_ERROR_RECORD = "/api/exam/errorRecord";
    /** 提交试卷 */
    public static final String submitExam = "/api/exam/submit";
    /** 上传收藏题和出错记录 */
    public static final String UPLOAD_MEMBER_QUES = "/api/exam/uploadMemberQues";

    // ---------------- 答疑 ----------------
    /** 答疑列表 */
    public static final String FAQ_ALL_LIST = "/api/faq/list";
    /** 一本书的答疑列表 */
    public static final String GET_FAQ_LIST = "/api/faq/bookList";
    /** 提交答疑 */
    public static final String SUBMIT_FAQ = "/api/faq/submit";
    /** 已读答疑id */
    public static final String FAQ_IDS_UPLOAD = "/api/faq/readIds";
    /** 同步答疑已读状态 */
    public static final String SYNC_FAQ = "/api/faq/sync";
    /** 新回复数 */
    public static final String FAQ_ANSWER_COUNT = "/api/faq/answerCount";
    /** 答疑图片上传 */
    public static final String FAQ_UPLOAD = "/api/faq/upload";
    /** 扫码答疑上传 */
    public static final String SCAN_FAQ_UPLOAD = "/api/faq/scanUpload";

    // ---------------- 推荐应用 ----------------
    /** 推荐应用列表 */
    public static final String RECOMMEND_APPS_URL = "/recommendApps";
    /**
     * These three and RECOMMEND_APPS_URL are the only paths here without the "/api" prefix, so a
     * change to that shared prefix does not apply to them.
     */
    public static final String RECOMMEND_APP1_URL = "/apps/app1";
    public static final String RECOMMEND_APP2_URL = "/apps/app2";
    public static final String RECOMMEND_APP3_URL = "/apps/app3";
}
