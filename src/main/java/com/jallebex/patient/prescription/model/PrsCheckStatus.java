/*
 * Maps a prescription review state between a string code, a display name and a tab number: "0" is
 * tab 1, "1" is tab 2, "2" is tab 3 and "-1" (all) is tab 4. Each static lookup scans values() in
 * declaration order.
 */
package com.jallebex.patient.prescription.model;

public enum PrsCheckStatus {
	STATUS_WAIT("0", "待审处方", 1), 
	STATUS_CHECKED("1", "已审处方", 2), 
	STATUS_REFUSE("2","拒审处方",3),
	STATUS_ALL("-1","全部处方",4);

	private String code;
	private String name;
	private int tabNo;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
	
	public int getTabNo(){
		return this.tabNo;
	}

	private PrsCheckStatus(String code, String name, int tabNo) {
		this.code = code;
		this.name = name;
		this.tabNo = tabNo;
	}

	/**
	 * Returns "" for an unknown code; a null status throws NullPointerException because equals is
	 * called on it.
	 */
	public static String getStatusName(String status) {
		for (PrsCheckStatus checkStatus : values()) {
			if (status.equals(checkStatus.getCode())) {
				return checkStatus.getName();
			}
		}
		return "";
	}

	/**
	 * Returns -1 for an unknown code, for example "5"; a null status throws as above.
	 */
	public static int getTabNo(String status) {
		for (PrsCheckStatus checkStatus : values()) {
			if (status.equals(checkStatus.getCode())) {
				return checkStatus.getTabNo();
			}
		}
		return -1;
	}

     /**
      * Reverse lookup, for example getCode(3) gives "2"; a tab number outside 1 to 4 gives "".
      */
     public static String getCode(int tabNo){
		
		for(PrsCheckStatus checkStatus: values()){
			if(tabNo == checkStatus.getTabNo()){
				return checkStatus.getCode();
			}
		}		
		return "";
	}
}
