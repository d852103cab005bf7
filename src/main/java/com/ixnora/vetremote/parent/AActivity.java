package com.ixnora.vetremote.parent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's screens: keeps the activity as its context and wires the click listeners
 * that findView asks for.
 */
public abstract class AActivity extends Activity {

	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so subclasses must call super.onCreate before initView uses
		// context.
		context = this;
	}

	protected abstract void initView();

	protected abstract void findView();

	// Looks the view up by its id and makes this activity its click listener
	protected void registerView(View view, int id) {
		// Only the id is looked up; a subclass calling this must implement View.OnClickListener,
		// or the cast throws.
		findViewById(id).setOnClickListener((View.OnClickListener) this);
	}
}
