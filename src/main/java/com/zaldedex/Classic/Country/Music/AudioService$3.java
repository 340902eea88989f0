package com.zaldedex.Classic.Country.Music;

/**
 * Runnable that passes one captured string to AudioService.showMessage when run.
 */
final class AudioService$3 implements java.lang.Runnable {
	final com.zaldedex.Classic.Country.Music.AudioService this$0;
	final java.lang.String val$argument;

	AudioService$3(com.zaldedex.Classic.Country.Music.AudioService param1, java.lang.String param2) {
		super();
		this.this$0 = param1;
		this.val$argument = param2;
	}

	@Override
	final public void run() {
		this.this$0.showMessage(this.val$argument);
		return;
	}
}
