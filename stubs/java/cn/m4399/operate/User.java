/*
 * Stand-in for the operator SDK's signed-in user: its uid and the state token that the game's login
 * server checks.
 */
package cn.m4399.operate;

public class User {
	private final String uid;
	private final String state;

	User(String uid, String state) {
		this.uid = uid;
		this.state = state;
	}

	public String getUid() {
		return uid;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		return "User{uid=" + uid + ", state=" + state + "}";
	}
}
