/*
 * Shows the main layout when the activity is created and fills its options menu from the main menu
 * resource; returning true from onCreateOptionsMenu lets the menu be displayed.
 */
package com.belrozo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public final class MainActivity extends Activity
{
    @Override
    protected final void onCreate(
        final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutMain);
    }

    @Override
    public final boolean onCreateOptionsMenu(
        final Menu menu)
    {
        getMenuInflater().inflate(MenuIds.menuMain, menu);
        return true;
    }
}
