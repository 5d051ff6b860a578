package com.norvofen.union;

/**
 * Callback of startLogo: showLogo puts the logo up, endLogo is called once it is over or skipped.
 */
public interface LogoCallBack {
	void showLogo(int logoImg, int logoBgcolor);

	void endLogo();
}
