/*
 * Holds the string constants used as JSON field names, command values and error codes, so code
 * that builds or reads those messages shares one spelling of each. Names mostly end in _CMD for
 * command values, _KEY for field names and _ERROR for error codes.
 */
package com.CysaRen.cysaren;

public class JSONKey
{
	public static final String COMMAND_KEY = "command";
	public static final String TOALL_CMD = "toall";
	public static final String ORDERNUM_KEY = "ordernum";
	/**
	 * Both OK constants hold the same string "ok", so a field or value matched by one is also
	 * matched by the other.
	 */
	public static final String OK_KEYL = "ok";
	public static final String OK_KEYU = "ok";
	public static final String SUCCESSE_KEY = "success";
	public static final String REGIST_CMD = "regedit";
	public static final String GETUSERS_CMD = "getuser";
	public static final String GETORDER_CMD = "getorder";
	/**
	 * Has the same text as ORDERNUM_KEY, so an incoming "ordernum" string equals both constants.
	 */
	public static final String ORDERNUM_ERROR = "ordernum";
	public static final String RANDCODE_ERROR = "randcodeerror";//随机码错误
	public static final String NOUSER_ERROR = "nouser";//用户不存在
	public static final String EXISTED_ERROR = "exists";//手机号已存在
	public static final String FORMAT_ERROR = "formaterror";//数据或者数据格式错误

	public static final String IMEI_KEY = "imei";
	/**
	 * The constant is called ACCOUNT, but the JSON field it names is "username".
	 */
	public static final String ACCOUNT_KEY = "username";
	public static final String PHONENUMBER_KEY = "mobile";
	public static final String PASSWAORD_KEY = "password";
	public static final String REALNAME_KEY = "realname";

	public static final String USERID_KEY = "userID";
	public static final String BIRTHDAY_KEY = "birthday";
	public static final String HEIGHT_KEY = "height";
	public static final String WEIGHT_KEY = "weight";
	public static final String SEX_KEY = "sex";
	public static final String USEREDIT_CMD = "getedit";
	public static final String USERS_KEY = "user";
	public static final String MEDICALHISTORY_KEY = "medicalhistory";
	public static final String CITY_KEY = "city";
	public static final String PROVICE_KEY = "provice";
	public static final String PAYMENT_CMD = "payment";
	public static final String TOTALMONEY_KEY = "totalmoney";
	public static final String GETRAND_CMD = "getrand";//动态密码
	public static final String ERROR_KEY = "error";

	/**
	 * Each measurement stem appears twice, with an "_m" and a "_t" suffix, giving a pair of keys
	 * for each of nine measurements.
	 */
	public static final String TMP_M_KEY = "temperature_m";
	public static final String TMP_T_KEY = "temperature_t";
	public static final String STP_M_KEY = "stepcounting_m";
	public static final String STP_T_KEY = "stepcounting_t";
	public static final String BP_M_KEY = "bloodpressure_m";
	public static final String BP_T_KEY = "bloodpressure_t";
	public static final String CC_M_KEY = "callcenter_m";
	public static final String CC_T_KEY = "callcenter_t";
	public static final String OX_M_KEY = "oxygen_m";
	public static final String OX_T_KEY = "oxygen_t";
	/**
	 * The BMI pair uses the "weight" stem, so these keys start with the same text as WEIGHT_KEY
	 * and differ from it only by the suffix.
	 */
	public static final String BMI_M_KEY = "weight_m";
	public static final String BMI_T_KEY = "weight_t";
	public static final String BG_M_KEY = "bloodsugar_m";
	public static final String BG_T_KEY = "bloodsugar_t";
	public static final String ECG_M_KEY = "electrocardio_m";
	public static final String ECG_T_KEY = "electrocardio_t";
	public static final String BF_M_KEY = "bloodfat_m";
	public static final String BF_T_KEY = "bloodfat_t";



}
