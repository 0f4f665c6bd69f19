/*
 * Binds the activity's view fields and text-change handlers. For each view id, it looks up the
 * required view in the source and casts it into the matching field on the target. It also attaches
 * watchers that forward each edit of the password and email fields to the activity's handlers.
 * inject must run before the activity touches these fields, and reset nulls them again afterwards.
 */
package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.travelnotes.dranofen.R;

public class PasswordEmailActivity$$ViewInjector<T extends PasswordEmailActivity> implements ButterKnife.Injector<T>{
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field (and handler, where present) being bound, so a
    // missing view can be reported by name.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.pswrd_activation_information, "field 'pswrdactinf'");
    target.pswrdactinf = finder.castView(view, R.id.pswrd_activation_information, "field 'pswrdactinf'");
    view = finder.findRequiredView(source, R.id.pswrd, "field 'pswrd' and method 'onActivationPswrdChanged'");
    target.pswrd = finder.castView(view, R.id.pswrd, "field 'pswrd'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
        target.onActivationPswrdChanged(p0);
      }

      @Override public void beforeTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
      }

      @Override public void afterTextChanged(Editable p0) {
      }
    });
    // No castView here, because edittextLine is declared as a plain View.
    target.edittextLine = finder.findRequiredView(source, R.id.edittext_line, "field 'edittextLine'");
    view = finder.findRequiredView(source, R.id.wrong_pswrd, "field 'wrongPswrd'");
    target.wrongPswrd = finder.castView(view, R.id.wrong_pswrd, "field 'wrongPswrd'");
    view = finder.findRequiredView(source, R.id.email_activation_information, "field 'emailactinf'");
    target.emailactinf = finder.castView(view, R.id.email_activation_information, "field 'emailactinf'");
    view = finder.findRequiredView(source, R.id.email, "field 'email' and method 'onActivationEmailChanged'");
    target.email = finder.castView(view, R.id.email, "field 'email'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
        target.onActivationEmailChanged(p0);
      }

      @Override public void beforeTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
      }

      @Override public void afterTextChanged(Editable p0) {
      }
    });
  }

  /**
   * Clears all seven bound fields. The text watchers added in inject remain attached to the views
   * themselves.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.pswrdactinf = null;
    target.pswrd = null;
    target.edittextLine = null;
    target.wrongPswrd = null;
    target.emailactinf = null;
    target.email = null;
  }
}
