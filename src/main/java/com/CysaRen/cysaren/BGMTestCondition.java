/*
 * Lazily builds a single shared instance holding ten condition strings, read from resources in
 * order 1 to 10, and hands them to the base class through setConditions.
 */
package com.CysaRen.cysaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class BGMTestCondition extends TestCondistion{
	
    private static BGMTestCondition instance;

    /**
     * Only the first call's Context is used to read the strings. Later calls ignore c and return
     * the same object, so the texts stay in the language that was active at that first call.
     */
    public static BGMTestCondition getInstance(Context c){
    	if(instance == null){
    		instance = new BGMTestCondition();
    	    List<String> conditions = new ArrayList<String>();  
    	    conditions.add(c.getString(R.string.app_bgmTestCondition1));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition2));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition3));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition4));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition5));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition6));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition7));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition8));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition9));
    	    conditions.add(c.getString(R.string.app_bgmTestCondition10));
    	    instance.setConditions(conditions);
    	    
    	}
    	
    	return instance;
    }

}
