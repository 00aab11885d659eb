package com.torteren.study.android.apps.socialauth;

import android.app.AlertDialog;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An activity whose options menu has a Help item, which shows a short help text.
 */
public class HelpMenuActivity extends ActionBarActivity {

  /**
   * The item is added here rather than in onCreateOptionsMenu, so subclasses that fill the menu
   * themselves keep it too.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (menu.findItem(R.id.help) == null) {
      getMenuInflater().inflate(R.menu.help, menu);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.help) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.help)
          .setMessage(R.string.help_text)
          .setPositiveButton(android.R.string.ok, null)
          .show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
