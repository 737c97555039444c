/*
 * Holds one user's profile together with per-user limits for heart rate, blood pressure,
 * temperature, glucose, pulse and oxygen saturation. It also defines constants for each limit's
 * default, the sex codes and a default birth date. Every constructor goes through the two-argument
 * one. That constructor sets rowid to -1, every string field except account to an empty string,
 * sex to male, the birthday to 0, and every limit to its default.
 */
package com.CysaRen.cysaren;

public class UserInfo {
	public final static String ACTION_CONFIG_UPDATE="com.CysaRen.cysaren.SettingsActivity.ACTION_CONFIG_UPDATE";
	public final static int SEX_MALE=1;
	public final static int SEX_FEMALE=2;

	public final static int HRMIN_DEFAULT=60;
	public final static int HRMAX_DEFAULT=100;
	public final static int SBPMIN_DEFAULT=100;
	public final static int SBPMAX_DEFAULT=140;
	public final static int DBPMIN_DEFAULT=60;
	public final static int DBPMAX_DEFAULT=90;
	public final static float EARTEMPMIN_DEFAULT=36.0f;
	public final static float EARTEMPMAX_DEFAULT=37.5f;
	public final static float TEMPMIN_DEFAULT=36.0f;
	public final static float TEMPMAX_DEFAULT=37.5f;
	public final static float GLUMIN_DEFAULT=4.0f;
	public final static float GLUMAX_DEFAULT=10.0f;
	public final static int PULSEMIN_DEFAULT=60;
	public final static int PULSEMAX_DEFAULT=100;
	public final static int SAO2MIN_DEFAULT=90;
	public final static int SAO2MAX_DEFAULT=100;

	public final static int DEFAULT_BIRTH_YEAR=1970;
	public final static int DEFAULT_BIRTH_MONTH=0;
	public final static int DEFAULT_BIRTH_DAY=1;

	public long rowid;
	public String userID="";	//just for http update
	public String account;
	public String password;
	public String name;
	/**
	 * Packed as year in the upper 16 bits, month (0-based) in bits 8 to 15 and day in the low 8
	 * bits. For example, 1970, 0, 1 gives 0x07B20001.
	 */
	public int birthday;	//year<<16+month<<8+day
	public int sex;
	public float height,weight;
	public String province,city,address,phone;
	public String description;
	public String bingshi;

	public int heartRateMin,heartRateMax;//bpm
	public int SBPMin,SBPMax,DBPMin,DBPMax;
	public float earTempMin,earTempMax,tempMin,tempMax;
	public float glucoseMin,glucoseMax;
	public int pulseMin,pulseMax;
	public int so2Min,so2Max;
	
	/**
	 * Combined with account when a lookup is asked to check registration.
	 */
	public boolean registed;

	public UserInfo(String account,boolean reg){
		rowid=-1;
		userID="";
		this.account=account;
		this.password="";
		this.name="";
		this.birthday=0;
		this.sex=SEX_MALE;
		this.height=0.0f;
		this.weight=0.0f;
		this.province="";
		this.city="";
		this.address="";
		this.phone="";
		this.description="";

		this.bingshi="";

		heartRateMin=HRMIN_DEFAULT;
		heartRateMax=HRMAX_DEFAULT;

		SBPMin=SBPMIN_DEFAULT;
		SBPMax=SBPMAX_DEFAULT;
		DBPMin=DBPMIN_DEFAULT;
		DBPMax=DBPMAX_DEFAULT;
		earTempMin=EARTEMPMIN_DEFAULT;
		earTempMax=EARTEMPMAX_DEFAULT;
		tempMin=TEMPMIN_DEFAULT;
		tempMax=TEMPMAX_DEFAULT;
		glucoseMin=GLUMIN_DEFAULT;
		glucoseMax=GLUMAX_DEFAULT;
		pulseMin=PULSEMIN_DEFAULT;
		pulseMax=PULSEMAX_DEFAULT;
		so2Min=SAO2MIN_DEFAULT;
		so2Max=SAO2MAX_DEFAULT;
		
		this.registed=reg;
	}
	/**
	 * Creates a user with an empty account.
	 */
	public UserInfo(boolean reg){
		this("",reg);
	}
	public UserInfo(){
		this("",false);
	}
}
