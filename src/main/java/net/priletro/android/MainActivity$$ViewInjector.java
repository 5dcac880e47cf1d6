/*
 * Binds MainActivity's edit1, button1 and text1 fields to their layout views by id through the
 * ButterKnife finder, which stops with an error if a view is missing. reset nulls the same three
 * fields.
 */
package net.priletro.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.priletro.android.MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit1, "field 'edit1'");
    target.edit1 = (EditText) view;
    view = finder.findRequiredView(source, R.id.button1, "field 'button1'");
    target.button1 = (Button) view;
    view = finder.findRequiredView(source, R.id.text1, "field 'text1'");
    target.text1 = (TextView) view;
  }

  public static void reset(net.priletro.android.MainActivity target) {
    target.edit1 = null;
    target.button1 = null;
    target.text1 = null;
  }
}
