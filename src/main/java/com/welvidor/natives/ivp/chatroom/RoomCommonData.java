package com.welvidor.natives.ivp.chatroom;

/**
 * The chat room the user is in, set by the chat room screens of the host; the login screen
 * rejoins it after a new login.
 */
public class RoomCommonData {
	public static boolean isInChatroom = false;
	public static int roomCurrentRoomId;
	public static String roomCurrentNickname = "";
	public static int roomCurrentPubId;
	public static int roomCurrentLevel;
}
