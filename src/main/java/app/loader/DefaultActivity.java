/*
 * Activity that adds nothing of its own and only runs BaseActivity's creation.
 */
package app.loader;

import android.os.Bundle;

public class DefaultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
