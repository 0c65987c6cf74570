/*
 * Tracks one visit's page lifecycle events by keeping a Page per page name, created on the first
 * event for that name and dropped when its end event arrives. Start, resume and restart make the
 * named page current, and when both the previous and the new page exist a PageTransition between
 * them is recorded first. Page, PageTransition and the transition step all receive this session.
 * The step counter hands out increasing numbers to whoever holds the session, and statistics go
 * either straight to Stats or through the named page.
 */
package com.tormevex.stat.graph;

import com.tormevex.stat.StatApplication;
import com.tormevex.stat.Stats;

import java.util.concurrent.ConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;

public class Session {
	/**
	 * Holds only pages that have not ended yet; the concurrent map lets events from different
	 * threads read and remove entries.
	 */
	private Map<String, Page> pages = new ConcurrentHashMap<String, Page>();
	private Page currentPage;
	private volatile int step;
	private String sessionId;
	private String openId;
	private String nickName;
	private String loginType;

	public Session() {
		// The id is the client id followed by the current millisecond time, e.g. client "abc" at
		// 12345 gives "abc12345".
		this.sessionId = generateSessionId();
	}

	private String generateSessionId() {
		return "" + StatApplication.getClientId() + System.currentTimeMillis();
	}

	/**
	 * Any event for an unknown name, even pause or stop, creates and registers a fresh Page.
	 */
	private Page getPage(String pageName) {
		Page page = pages.get(pageName);
		if (page == null) {
			page = new Page(pageName, this);
			pages.put(pageName, page);
		}

		return page;
	}

	public void doPageEnd(String pageName, String pageTitle,String pageResId, Map<String, Object> extras) {
		Page page = getPage(pageName);
		page.doPageEnd(pageTitle,pageResId, extras);
		// Removing after the end means a later event with the same name starts from a new Page;
		// currentPage can still point at the ended page until another page becomes current.
		pages.remove(pageName);
	}

	public void doPagePause(String pageName) {
		getPage(pageName).doPagePause();
	}

	public void doPageRestart(String pageName) {
		Page page = getPage(pageName);

		// Unlike resume, restart calls no lifecycle method on the page and only switches the
		// current page.
		if (page != currentPage) {
			doPageTransition(currentPage, page);
			currentPage = page;
		}

	}

	public void doPageResume(String pageName) {
		Page page = getPage(pageName);
		page.doPageResume();

		if (page != currentPage) {
			doPageTransition(currentPage, page);
			currentPage = page;
		}
	}

	public void doPageStart(String pageName, String pageTitle,String pageResId, Map<String, Object> extras) {
		Page page = getPage(pageName);
		if (page != currentPage) {
			doPageTransition(currentPage, page);
			currentPage = page;
		}

		// Runs after the switch, so the started page is always the current one here.
		currentPage.doPageStart(pageTitle,pageResId, extras);
	}

	public void doPageStop(String pageName) {
		getPage(pageName).doPageStop();
	}

	public void doPageTransition(Page page1, Page page2) {
		// The first page of a session has no predecessor, because currentPage is still null, so no
		// transition is recorded.
		if (page1 == null || page2 == null) {
			return;
		}

		new PageTransition(page1, page2, this).doTransition();
	}

	public void doStatics(String contentName, String pageResId) {
		doStatics(contentName, pageResId, new HashMap<String, Object>());
	}

	public void doStatics(String contentName, String pageResId, Map<String, Object> extras) {
		Stats.doStatistics(contentName, pageResId, extras);
	}

	public void doStatics(String pageName, String contentName, String pageResId, Map<String, Object> extras) {
		getPage(pageName).doStatics(contentName, pageResId, extras);
	}

	/**
	 * Synchronized because ++ on a volatile field is not atomic; the first call returns 1.
	 */
	public synchronized int getAndIncre() {

		return ++step;
	}

	public String getLoginType() {
		return loginType;
	}

	public String getNickName() {
		return nickName;
	}

	public String getOpenId() {
		return openId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getStep() {
		return step;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
