/*
 * Relays the Unity player activity's lifecycle callbacks and activity results into the static
 * NorvofenUnity bridge, so the SDK adapter sees the same events as the game. onCreate relays
 * nothing; the adapter comes only from NorvofenUnity.init, which this class never calls.
 */
package com.norvofen.union;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Each lifecycle callback calls super first, then forwards to NorvofenUnity. Forwarding does nothing
 * until NorvofenUnity.init has created the adapter.
 */
public class GameMainActivity extends UnityPlayerActivity {
	/**
	 * Activity begain
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	
		NorvofenUnity.start();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		NorvofenUnity.restart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The activity is passed so the adapter gets the instance being resumed.
		NorvofenUnity.resume(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		NorvofenUnity.newIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		NorvofenUnity.pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		NorvofenUnity.stop();
	}
	
	/**
	 * Activity end
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// NorvofenUnity.destroy drops the adapter and context, so every forwarded call after this
		// does nothing until init runs again.
		NorvofenUnity.destroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		NorvofenUnity.activityResult(requestCode, resultCode, data);
	}
}
