package com.prividex.android.settings;

/**
 * Base of the settings objects: tracks whether they changed since the last load or save.
 */
public class FlipSetting
{
	/**
	 * Starts false and changes only through setDirty.
	 */
	private boolean dirty_;

	public FlipSetting()
	{
		dirty_ = false;
	}

	public void setDirty(boolean dirty)
	{
		dirty_ = dirty;
	}

	public boolean isDirty()
	{
		return dirty_;
	}
}
