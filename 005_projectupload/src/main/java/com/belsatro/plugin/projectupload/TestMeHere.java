/*
 * Prints what ApiClient.createAuthorizationHeader returns for a fixed email and password, run on
 * its own through main.
 */
package com.belsatro.plugin.projectupload;

public class TestMeHere {

	public static void main(String[] args) {
		String email = "jane.doe@example.com";
		String password = "YOUR_PASSWORD";

		String response = ApiClient.createAuthorizationHeader(email, password);
		System.out.println(response);

	}

}
