package com.obdera.chinaacc.ebook.pad.exam.service;

import android.content.Context;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamDataSaver;
import com.obdera.chinaacc.ebook.pad.exam.prefs.FavoriteStatusSaver;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 题目加载
 */
public class ExamQuesLoader {
	private Context context;
	private String ebookId;
	private String uid;
	private String chapterId;
	private boolean isGrouped;

	/**
	 * chapterId is used by every network sync and by loadQuesByChapter. isGrouped decides whether the
	 * filters test a group's children or the item itself.
	 */
	public ExamQuesLoader(Context context, String uid, String ebookId, String chapterId, boolean isGrouped) {
		this.context = context;
		this.ebookId = ebookId;
		this.uid = uid;
		this.chapterId = chapterId;
		this.isGrouped = isGrouped;
	}
	
	/**
	 * 根据试卷id获取题目
	 * @param paperId
	 * @param syncSectionId	联网同步时使用的节id
	 * @param markedOnly	是否只显示已答题
	 * @param recycledOnly		是否只显示收藏
	 * @return
	 */
	public List<MemberQues> loadQuesByPaper(String paperId, String syncSectionId, boolean markedOnly, boolean recycledOnly) {
		
		// Sync runs only when neither filter is set. It runs before the local load so the query
		// below already sees the rows it saved.
		if(!markedOnly && !recycledOnly){
			// 只显示作答题或收藏题时不需要联网
			if(NetworkUtils.isNetworkAvailable(context)){
				syncQuesFromNet(chapterId, syncSectionId);
			}
		}
		
		List<MemberQues> data = QuestionLoader.loadQuestionsByPaper(paperId, uid, isGrouped);
		if (markedOnly) {
			// 显示作答题
			retainMarkedItems(data);// 剔除未作答
		}
		
		// With recycledOnly only isRecycled() items remain. Otherwise the markedOnly view also drops
		// isRecycled() and isDeleted() items. With both flags false the list comes back
		// unfiltered.
		if(recycledOnly){
			// 显示流通的收藏
			retainRecycledItems(data);
		}else{
			// 显示非流通
			if(markedOnly){
				removeRecycledItems(data);	// 非流通剔除流通收藏
				removeDeletedItems(data);// 非流通剔除已删除
			}
		}
		return data;
	}
	
	/**
	 * 根据节id获取题目
	 * @param sectionId
	 * @param markedOnly
	 * @param recycledOnly 
	 * @return
	 */
	public List<MemberQues> loadQuesBySection(String sectionId, boolean markedOnly, boolean recycledOnly) {
		if(!markedOnly && !recycledOnly){
			// 只显示作答题或收藏题时不需要联网
			if(NetworkUtils.isNetworkAvailable(context)){
				syncQuesFromNet(chapterId, sectionId);
			}
		}
		
		// sectionId is both the section id sent to the sync and the key for the local query.
		List<MemberQues> data = QuestionLoader.loadQuestionsBySection(uid, ebookId, sectionId, isGrouped);
		if (markedOnly) {
			// 显示作答题
			retainMarkedItems(data);// 剔除未作答
		}
		
		if(recycledOnly){
			retainRecycledItems(data);
		}else{
			// 显示非流通
			if(markedOnly){
				removeRecycledItems(data);	// 非流通剔除流通收藏
				removeDeletedItems(data);// 非流通剔除已删除
			}
		}
		return data;
	}
	
	/**
	 * 加载所有的题目
	 * @param markedOnly
	 * @param recycledOnly 
	 * @return
	 */
	public List<MemberQues> loadQuesByChapter(boolean markedOnly, boolean recycledOnly){
		//请求网络获取所有题目
		if(!markedOnly && !recycledOnly){
			// 只显示作答题或收藏题时不需要联网
			if(NetworkUtils.isNetworkAvailable(context)){
				// An empty section id makes the sync cover the whole chapter.
				syncQuesFromNet(chapterId, "");
			}
		}
		List<MemberQues> data = QuestionLoader.loadQuestionsByChapter(uid, ebookId, chapterId, isGrouped);
		if (markedOnly) {
			// 显示作答题
			retainMarkedItems(data);// 剔除未作答
		}
		
		if(recycledOnly){
			// 显示流通的收藏
			retainRecycledItems(data);
		}else{
			// 显示非流通
			if(markedOnly){
				removeRecycledItems(data);	// 非流通剔除流通收藏
				removeDeletedItems(data);// 非流通剔除已删除
			}
		}
		return data;
	}
	
	/**
	 * 根据多节id (ExamId)的值加载数据
	 * @param examIds
	 * @param sectionID
	 * @param markedOnly
	 * @param recycledOnly
	 * @return
	 */
	public List<MemberQues> loadQuesByIds(String examIds, String sectionID, boolean markedOnly, boolean recycledOnly){
		// "a,b" gives two ids, and an empty examIds gives one empty id.
		String[] ids = examIds.split(",");
		
		if(!markedOnly && !recycledOnly){
			// 只显示作答题或收藏题时不需要联网
			if(NetworkUtils.isNetworkAvailable(context)){
				
				// An empty sectionID or "0" (after trimming) falls back to a chapter-wide sync.
				if(!TextUtils.isEmpty(sectionID) && !"0".equals(sectionID.trim())){
					syncQuesFromNet(chapterId, sectionID);
				}else{
					syncQuesFromNet(chapterId, "");
				}
			}
		}
		
		List<MemberQues> data = QuestionLoader.loadQuestionsByIds(Arrays.asList(ids), uid, isGrouped);
		
		if (markedOnly) {
			// 显示作答题
			retainMarkedItems(data);// 剔除未作答
		}
		
		if(recycledOnly){
			// 显示流通的收藏
			retainRecycledItems(data);
		}else{
			// 显示非流通
			if(markedOnly){
				removeRecycledItems(data);	// 非流通剔除流通收藏
				removeDeletedItems(data);// 非流通剔除已删除
			}
		}
		return data;
	}
	
	/**
	 * 加载流通收藏题
	 * @param markedOnly
	 * @param recycledOnly
	 * @return
	 */
	public List<MemberQues> loadQuesByEbook(boolean markedOnly, boolean recycledOnly){
		// This loader never syncs and always reads local data.
		List<MemberQues> data = QuestionLoader.loadQuestionsByEbook(uid, ebookId, isGrouped);
		if (markedOnly) {
			// 显示作答题
			retainMarkedItems(data);// 剔除未作答
			removeDeletedItems(data); // 非流通剔除已删除
		}
		
		if(recycledOnly){
			// 显示流通的收藏
			retainRecycledItems(data);
		}else{
			// 显示非流通
			if(markedOnly){
				removeRecycledItems(data);	// 非流通剔除流通收藏
				removeDeletedItems(data);// 非流通剔除已删除
			}
		}
		return data;
	}
	
	/**
	 * 加载错题，模考题
	 * @param markedOnly
	 * @param recycledOnly
	 * @return
	 */
	public List<MemberQues> loadFilteredQues(boolean markedOnly, boolean recycledOnly, boolean mistakesOnly, boolean latestMistakesOnly){
		List<MemberQues> data = QuestionLoader.loadQuestionsByUser(uid, latestMistakesOnly, isGrouped);
		if (markedOnly) {
			// 显示作答题
			retainMarkedItems(data);// 剔除未作答
			// With either mistake flag, only isMistake() items survive. Items kept above
			// only for being favorites are dropped here.
			if(mistakesOnly || latestMistakesOnly){
				for (Iterator<MemberQues> it = data.iterator(); it.hasNext();) {
					MemberQues memberQues = it.next();
					if (!memberQues.isMistake()) {
						it.remove();
					}
				}
			}
		}
		
		if(recycledOnly){
			// 显示流通的收藏
			retainRecycledItems(data);
		}else{
			// 显示非流通
			if(markedOnly){
				removeRecycledItems(data);	// 非流通剔除流通收藏
				removeDeletedItems(data);// 非流通剔除已删除
			}
		}
		return data;
	}
	
	/**
	 * 联网同步题目数据,并保存收藏题的标识</br>
	 * 分页请求,每页200题,最后保存本次更新时间
	 * 
	 * @param chapterId   当前的章ID
	 * @param sectionId   当前的节ID
	 */
	private void syncQuesFromNet(String chapterId, String sectionId){
		
		// Checked again so the method holds when called without the caller's check.
		if(NetworkUtils.isNetworkAvailable(context)){
			
			// 获得收藏题的ID列表
			String favJson = requestFavQuesIds(sectionId);
			// 保存收藏标识
			new FavoriteStatusSaver(ebookId, chapterId, sectionId).saveFavorites(favJson);
			
			// Pages are windows of 200: 0–200 first, then 200–400, 400–600, until the server
			// reports no next page.
			int startIndex = 0;
			int endIndex = 200;
			QuestionDao dao = new QuestionDao();
			// An empty stored time leaves updateTime out of the request, so the server is asked
			// for every question.
			String member_update = dao.queryMemberUpdateTime(chapterId, sectionId);
			
			while (true) {
				String json = requestQuesPage(chapterId, sectionId, startIndex, endIndex, member_update);
				Logger.debug("getQues", json);
				// A null response ends the loop without saving a new update time, so the next sync
				// starts again from the old one.
				if (json == null) {
					break;
				}
				boolean hasNext = new ExamDataSaver(ebookId, chapterId, sectionId).parseAndSave(json);
				// Parsed on every page, but only the value from the last page is stored.
				String now = parseCurrentDate(json);
				if (hasNext) {
					startIndex = endIndex;
					endIndex += 200;
				} else {
					// Saved only after the last page, so an interrupted run never advances the
					// update time.
					dao.saveMemberUpdate(chapterId, sectionId, now);
					break;
				}
			}
		}
	}
	
	/**
	 * 解析联网后的当前时间
	 * @param json
	 * @return
	 */
	private String parseCurrentDate(String json) {
		// Returns "" when the JSON does not parse or has no currentDate. That empty value is then
		// stored as the update time.
		String now = "";
		try {
			JSONObject object = new JSONObject(json);
			now = object.optString("currentDate");
		} catch (Exception e) {}
		return now;
	}
	
	/**
	 * 分页获取数据</br>
	 * 获取指定节的题目
	 * @param chapterId
	 * @param sectionId
	 * @param startIndex
	 * @param endIndex
	 * @param update_time
	 * @return
	 */
	private String requestQuesPage(String chapterId, String sectionId, int startIndex, int endIndex, String update_time){
		Map<String, String> paramsMap = new HashMap<String, String>();
		String time = DateUtil.formatDateTime(new Date());
		// The personal key goes into the digest only and is never sent. The time is both signed
		// and sent, so every request gets a new pkey. Changing the concatenation order changes the
		// digest.
		String pkey = Md5Util.md5Hex(chapterId+sectionId+time+AppConfig.getPersonalKey());
		paramsMap.put("pkey", pkey);
		paramsMap.put("time", time);
		paramsMap.put("chapterID", chapterId);
		paramsMap.put("sectionID", sectionId);
		paramsMap.put("startIndex",String.valueOf(startIndex));
		paramsMap.put("endIndex", String.valueOf(endIndex));
		// Sent only when a previous sync stored a non-empty time.
		if(!TextUtils.isEmpty(update_time)){
			paramsMap.put("updateTime", update_time);
		}
		Logger.info("getQuesFromNet", "url = "+StringUtils.buildUrl(AppConfig.getMemberApi()+ApiUrls.GET_QUES, paramsMap));
		String json = AppUtils.httpGet(AppConfig.getMemberApi()+ApiUrls.GET_QUES, paramsMap);
		Logger.debug("getQues", StringUtils.buildUrl(AppConfig.getMemberApi()+ApiUrls.GET_QUES, paramsMap));
		return json;
	}
	
	/**
	 * 获得收藏的ID列表
	 * @param sectionID 
	 * @return
	 */
	private String requestFavQuesIds(String sectionID) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		String time = DateUtil.formatDateTime(new Date());
		// Signs the fields uid, ebookId and chapterId plus sectionID and time, in that order. The
		// chapter id comes from the field, not a parameter.
		String pkey = Md5Util.md5Hex(uid+ebookId+chapterId+sectionID+time+AppConfig.getPersonalKey());
		paramsMap.put("time", time);
		paramsMap.put("uid", uid);
		paramsMap.put("ebookID", ebookId);
		paramsMap.put("sectionID", sectionID);
		paramsMap.put("chapterID", chapterId);
		paramsMap.put("pkey", pkey);
		Logger.debug("getFavQuesIds", StringUtils.buildUrl(AppConfig.getMemberApi()+ApiUrls.GET_FAV_QUES_IDS, paramsMap));
		String json = AppUtils.httpGet(AppConfig.getMemberApi()+ApiUrls.GET_FAV_QUES_IDS, paramsMap);
		return json;
	}
	
	/**
	 * 清除无需显示在作答卡的题</br>
	 * 这部分题包括没做过并且没有收藏的题
	 * @param data
	 */
	private void retainMarkedItems(List<MemberQues> data) {
		// Keeps items that are isFavorite() or isMistake(). A null list is left alone. Removal
		// goes through the iterators so the lists can shrink while being walked.
		if (data != null) {
			for (Iterator<MemberQues> it = data.iterator(); it.hasNext();) {
				MemberQues quesGroup = it.next();
				// For a grouped parent only its children are tested and the parent's own flags are
				// ignored. The parent is dropped once no child is left.
				if(isGrouped && quesGroup.hasChildren()){
					ArrayList<MemberQues> children = quesGroup.getChildren();
					for (Iterator<MemberQues> childIt = children.iterator(); childIt.hasNext();) {
						MemberQues item = childIt.next();
						if (!item.isFavorite() && !item.isMistake()) {
							childIt.remove();
						}
					}
					if(children.size() == 0){
						it.remove();
					}
					continue;
				}
				// 未收藏并且未做过的题删除
				if (!quesGroup.isFavorite() && !quesGroup.isMistake()) {
					it.remove();
				}
			}
		}
	}

	/**
	 * 清除无需显示在收藏中的题
	 * @param data
	 */
	private void retainRecycledItems(List<MemberQues> data) {
		// Same grouping rule as retainMarkedItems, keeping only isRecycled() items.
		if (data != null) {
			for (Iterator<MemberQues> it = data.iterator(); it.hasNext();) {
				MemberQues quesGroup = it.next();
				if(isGrouped && quesGroup.hasChildren()){
					ArrayList<MemberQues> children = quesGroup.getChildren();
					for (Iterator<MemberQues> childIt = children.iterator(); childIt.hasNext();) {
						MemberQues item = childIt.next();
						if (!item.isRecycled()) {
							childIt.remove();
						}
					}
					if(children.size() == 0){
						it.remove();
					}
					continue;
				}
				if (!quesGroup.isRecycled()) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * 清除无需显示在非收藏中的题</br>
	 * 这部分题包括收藏过的题
	 * @param data
	 */
	private void removeRecycledItems(List<MemberQues> data) {
		// Same grouping rule, dropping isRecycled() items.
		if (data != null) {
			for (Iterator<MemberQues> it = data.iterator(); it.hasNext();) {
				MemberQues quesGroup = it.next();
				if(isGrouped && quesGroup.hasChildren()){
					ArrayList<MemberQues> children = quesGroup.getChildren();
					for (Iterator<MemberQues> childIt = children.iterator(); childIt.hasNext();) {
						MemberQues item = childIt.next();
						if (item.isRecycled()) {
							childIt.remove();
						}
					}
					if(children.size() == 0){
						it.remove();
					}
					continue;
				}
				if (quesGroup.isRecycled()) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * 清除无需显示在非收藏中的题</br>
	 * 这部分题包括删除过的题
	 * @param data
	 */
	private void removeDeletedItems(List<MemberQues> data) {
		// Same grouping rule, dropping isDeleted() items.
		if (data != null) {
			for (Iterator<MemberQues> it = data.iterator(); it.hasNext();) {
				MemberQues quesGroup = it.next();
				if(isGrouped && quesGroup.hasChildren()){
					ArrayList<MemberQues> children = quesGroup.getChildren();
					for (Iterator<MemberQues> childIt = children.iterator(); childIt.hasNext();) {
						MemberQues item = childIt.next();
						if (item.isDeleted()) {
							childIt.remove();
						}
					}
					if(children.size() == 0){
						it.remove();
					}
					continue;
				}
				if (quesGroup.isDeleted()) {
					it.remove();
				}
			}
		}
	}
}
