/*
 * Process-wide holder of the current page number, which starts at 0. MainActivity uses it to pick
 * fragments and to handle the back key.
 */
package com.brivatro.christmas.call;

public class PageManager {

	int CurrentPage;

	private static PageManager instance = null;
	
	public static PageManager getInstanace() {        
      if (instance == null) {            
      	instance = new PageManager();
      	}        
      return instance;   
	}

	public PageManager (){
	}
	
	public int getCurrentPage() {
		return CurrentPage;
	}

	public void setCurrentPage(int currentPage) {
		CurrentPage = currentPage;
	}
}
