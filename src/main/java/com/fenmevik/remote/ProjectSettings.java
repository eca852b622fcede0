package com.fenmevik.remote;

//프로젝트 세팅 값들을 주로 들어갈 클래스.
public class ProjectSettings {
	//UI
	public static final boolean DEBUG = false;
	
	/**
	 * BUILD_NUMBER below equals BuildConfig.REVISION; keep both in step.
	 */
	public static final boolean GLOBAL_RELEASE = true;
	
	//BUILD
	public static final int BUILD_NUMBER = 31749;
}
