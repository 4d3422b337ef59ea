CREATE TABLE IF NOT EXISTS USER (
  _id TEXT PRIMARY KEY,
  UserName TEXT,
  UserPsw TEXT,
  LastLoginTime TEXT
);

CREATE TABLE IF NOT EXISTS major (
  majorid TEXT,
  majorname TEXT,
  majorpic TEXT,
  majorseqence INTEGER,
  majimgpath TEXT
);

CREATE TABLE IF NOT EXISTS major_topic (
  majorid INTEGER,
  topicid INTEGER UNIQUE,
  topicName TEXT,
  orderNum INTEGER
);

CREATE TABLE IF NOT EXISTS moreapp (
  appId TEXT PRIMARY KEY,
  packageName TEXT,
  appName TEXT,
  appNameRecommend TEXT,
  platForm TEXT,
  siteName TEXT,
  downloadLink TEXT,
  appUrl TEXT,
  orderShow INTEGER
);

CREATE TABLE IF NOT EXISTS book (
  bookid TEXT PRIMARY KEY,
  bookmajorid TEXT,
  booktopicid TEXT,
  bookmajorname TEXT,
  bookname TEXT,
  bookurl TEXT,
  bookauthor TEXT,
  bookintroauthor TEXT,
  bookpublisher TEXT,
  bookpublishdate TEXT,
  bookpage TEXT,
  bookcontent TEXT,
  bookinitprice TEXT,
  bookprice TEXT,
  bookrecommend TEXT,
  bookcanusecard INTEGER,
  bookoos INTEGER,
  bookisbn TEXT,
  good_rep_per TEXT,
  good_rep_value TEXT
);

CREATE TABLE IF NOT EXISTS book_shelf (
  uid TEXT,
  bookid TEXT,
  isshow TEXT,
  isbuy INTEGER,
  updatetime TEXT,
  closebookTime TEXT,
  closebookTag TEXT,
  iserratum TEXT,
  erratumtime TEXT,
  readtimes TEXT,
  rank INTEGER,
  readDate INTEGER
);

CREATE TABLE IF NOT EXISTS book_download (
  uid TEXT,
  bookid TEXT,
  bookname TEXT,
  downloadurl TEXT,
  isdownload INTEGER,
  downloadsize INTEGER,
  fileSize INTEGER,
  loadState INTEGER,
  type TEXT
);

CREATE TABLE IF NOT EXISTS book_erratum (
  uid TEXT,
  bookid TEXT,
  pieceid TEXT,
  piecename TEXT,
  chapterid TEXT,
  chaptername TEXT,
  sectionid TEXT,
  sectionname TEXT,
  beforecontent TEXT,
  aftercontent TEXT,
  erratumtime TEXT,
  htmlurl TEXT
);

CREATE TABLE IF NOT EXISTS shopp_cart (
  bookid TEXT PRIMARY KEY,
  bookname TEXT,
  booknumber TEXT,
  bookprice TEXT,
  bookoldprice TEXT,
  uid TEXT
);

CREATE TABLE IF NOT EXISTS chapter (
  id TEXT,
  name TEXT
);

CREATE TABLE IF NOT EXISTS section (
  id TEXT,
  name TEXT
);

CREATE TABLE IF NOT EXISTS user_faq (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  faq_id TEXT,
  submit_date TEXT,
  faq_content TEXT,
  answer_content TEXT,
  answer_date TEXT,
  is_answer TEXT,
  answerer TEXT,
  book_id TEXT,
  book_name TEXT,
  chapter_id TEXT,
  chapter_name TEXT,
  selection_id TEXT,
  selection_name TEXT,
  quote_content TEXT,
  question_id TEXT,
  is_read TEXT,
  faq_type TEXT,
  is_draft TEXT,
  oid TEXT,
  old_content TEXT,
  is_topic TEXT,
  topic_id TEXT,
  board_id TEXT
);

CREATE TABLE IF NOT EXISTS user_note (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  note_id TEXT,
  submit_date TEXT,
  note_content TEXT,
  book_id TEXT,
  book_name TEXT,
  chapter_id TEXT,
  chapter_name TEXT,
  selection_id TEXT,
  selection_name TEXT,
  oid TEXT,
  action_id TEXT,
  issyncs INTEGER DEFAULT 0,
  execflag INTEGER DEFAULT 1
);

CREATE TABLE IF NOT EXISTS user_action_record (
  oid TEXT UNIQUE,
  pid TEXT,
  sid TEXT,
  user_id TEXT,
  book_id TEXT,
  chapter_id TEXT,
  chapter_name TEXT,
  section_id TEXT,
  piece_id TEXT,
  piece_name TEXT,
  html_index INTEGER,
  position TEXT,
  sign_content TEXT,
  json_text TEXT,
  note_content TEXT,
  type INTEGER,
  date TEXT,
  note_title TEXT,
  note_color TEXT,
  reader_name TEXT,
  extra_flag INTEGER,
  action_id TEXT,
  ebookinner_id TEXT,
  issyncs INTEGER DEFAULT 0,
  execflag INTEGER DEFAULT 1
);

CREATE TABLE IF NOT EXISTS bookmark (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT,
  book_id TEXT,
  mark_id TEXT,
  chapter_id TEXT,
  section_id TEXT,
  piece_id TEXT,
  title TEXT,
  pid_offset TEXT,
  html_index INTEGER,
  create_time TEXT,
  progress TEXT,
  action_id TEXT,
  issyncs INTEGER DEFAULT -1,
  execflag INTEGER DEFAULT 1,
  ebookinner_id TEXT
);

CREATE TABLE IF NOT EXISTS read_position_record (
  user_id TEXT,
  book_id TEXT,
  html_index INTEGER,
  pid TEXT,
  progress TEXT,
  update_time TEXT,
  UNIQUE (user_id, book_id)
);

CREATE TABLE IF NOT EXISTS QZ_QUESTION (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  questionid TEXT,
  chapterid TEXT,
  sectionid TEXT,
  paperid TEXT,
  ebookid TEXT,
  uid TEXT,
  parentID TEXT,
  quesTypeID INTEGER,
  quesViewType INTEGER,
  createTime TEXT,
  limitMinute TEXT,
  lecture TEXT,
  answer TEXT,
  score REAL,
  splitScore TEXT,
  creator TEXT,
  content TEXT,
  modifyStatus TEXT,
  analysis TEXT,
  sequence INTEGER,
  user_answer TEXT
);

CREATE TABLE IF NOT EXISTS qz_question_option (
  questionID TEXT,
  quesOption TEXT,
  quesValue TEXT,
  sequence INTEGER
);

CREATE TABLE IF NOT EXISTS QZ_QUESTION_TYPE (
  quesTypeID INTEGER,
  createTime TEXT,
  paperTypeName TEXT,
  quesViewType TEXT,
  status TEXT,
  description TEXT,
  sequence INTEGER,
  viewTypeName TEXT,
  creator TEXT
);

CREATE TABLE IF NOT EXISTS QZ_PAPER_QUESTION (
  paperID TEXT,
  questionID TEXT,
  uid TEXT
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_FAV_QUES (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  questionID TEXT,
  chapterID TEXT,
  userID TEXT,
  bookID TEXT,
  sectionID TEXT,
  createTime TEXT,
  isRecycle INTEGER,
  isUpload INTEGER,
  isDelete INTEGER,
  user_answer TEXT,
  chapterName TEXT,
  sectionName TEXT
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_MIS_QUES (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  questionID TEXT,
  chapterID TEXT,
  userID TEXT,
  bookID TEXT,
  sectionID TEXT,
  createTime TEXT,
  isRecycle INTEGER,
  isUpload INTEGER,
  isDelete INTEGER,
  user_answer TEXT,
  chapterName TEXT,
  sectionName TEXT
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_EBOOK (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT,
  ebookID TEXT,
  ebookName TEXT,
  ebookIcon TEXT,
  quesCnt INTEGER
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_CHAPTER (
  uid TEXT,
  ebookID TEXT,
  chapterID TEXT,
  chapterName TEXT,
  quesCnt INTEGER
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_SECTION (
  uid TEXT,
  ebookID TEXT,
  chapterID TEXT,
  sectionID TEXT,
  sectionName TEXT,
  quesCnt INTEGER
);

CREATE TABLE IF NOT EXISTS qz_member_book_update (
  uid TEXT,
  ebookID TEXT,
  time TEXT
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_UPDATE (
  uid TEXT,
  chapterID TEXT,
  sectionID TEXT,
  time TEXT
);

CREATE TABLE IF NOT EXISTS QZ_MEMBER_ERROR_RECORD (
  uid TEXT,
  questionID TEXT,
  user_answer TEXT,
  createTime TEXT,
  ebookID TEXT,
  chapterID TEXT,
  sectionID TEXT
);

CREATE TABLE IF NOT EXISTS QZ_EXERCISE_RECORD (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT,
  ebookID TEXT,
  chapterID TEXT,
  sectionID TEXT,
  paperID TEXT,
  questionID TEXT
);

CREATE TABLE IF NOT EXISTS qz_question_record (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT,
  ebookID TEXT,
  chapterID TEXT,
  sectionID TEXT,
  paperID TEXT,
  questionID TEXT
);

CREATE TABLE IF NOT EXISTS qz_submit_exam_history (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  userId TEXT,
  createTime TEXT,
  syncState TEXT,
  spendTime TEXT,
  ebookId TEXT
);

CREATE TABLE IF NOT EXISTS qz_submit_exam_useranswer (
  questionId TEXT,
  userId TEXT,
  createTime TEXT,
  examHistoryId TEXT,
  userAnswer TEXT,
  spendTime TEXT,
  userScore TEXT,
  chapterId TEXT,
  sectionId TEXT,
  pieceId TEXT,
  paperId TEXT
);

CREATE TABLE IF NOT EXISTS qz_question_mistake_record (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  questionId TEXT,
  createTime TEXT,
  userOption TEXT,
  userId TEXT
);
