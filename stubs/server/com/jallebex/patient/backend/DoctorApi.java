// Backend stand-in for the app's server (test scope): the user's doctors (DoctotDataService).
package com.jallebex.patient.backend;

class DoctorApi {

	static void register(BackendServer s) {
		// DoctotDataService.fetchDoctors → [Doctor{name,thumbnailPath,hospitalName,deptName,title,remark,scheduling}]
		s.route("/appDocts/queryUserDoctorList.do", c -> State.array(c.state.mine("doctors", c.userId())));
	}
}
