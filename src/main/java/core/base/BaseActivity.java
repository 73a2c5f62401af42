package core.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that sets the layout given to its constructor in onCreate. A subclass that passes 0
 * sets its own layout.
 */
public class BaseActivity extends Activity {
	private final int contentLayoutId;

	public BaseActivity(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (contentLayoutId != 0) {
			setContentView(contentLayoutId);
		}
	}
}
