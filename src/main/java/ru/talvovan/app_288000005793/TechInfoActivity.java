/*
 * Shows a technical information screen whose five text views are bound to an InfoController. When
 * the controller calls onRequest, a dialog asks for text and its validator compares that text with
 * the version plus build string. Only a result of 2, an exact match, opens FontTestActivity.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import helpers.DialogHelper;
import controllers.InfoController;
import config.FeatureFlags;
import strings.StringUtils;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener {

  private InfoController infoController;

  public static String getBuildInfo() {
    // Version and build are joined with no separator between them.
    return FeatureFlags.getVersion() + FeatureFlags.getBuild();
  }

  @Override
  public void refreshActionBar() {
    super.refreshActionBar();
    setActionBarTitle(StringUtils.getString(this, R.string.action_tech_info));
    updateActionBar();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the findViewById calls, or they return null.
    setContentView(R.layout.activity_tech_info);

    TextView infoServer = (TextView) findViewById(R.id.activityTechInfoServerText);
    TextView infoSendLog = (TextView) findViewById(R.id.activityTechInfoSendLog);
    TextView infoSendScreenshot = (TextView) findViewById(R.id.activityTechInfoSendScreenshot);
    TextView infoClearIni = (TextView) findViewById(R.id.activityTechInfoClearIni);
    TextView infoFontTest = (TextView) findViewById(R.id.activityTechInfoFontTest);

    // The controller calls onRequest. The font test screen opens only when the dialog reports
    // result 2 (the code matched).
    infoController = new InfoController(this, new InfoController.Listener() {
      @Override
      public void onRequest() {
        DialogHelper.show(TechInfoActivity.this, new DialogHelper.Validator() {
          @Override
          public int validate(String text) {
            // 0: empty input, 1: no match, 2: matches the build info
            if (text == null || text.trim().length() == 0) {
              return 0;
            }
            // Trimming is used only for the emptiness check, so input with extra spaces around a
            // correct value still scores 1; input of only spaces scores 0.
            return text.equals(getBuildInfo()) ? 2 : 1;
          }
        }, new DialogHelper.ResultCallback() {
          @Override
          public void onResult(int resultCode) {
            if (resultCode == 2) {
              Intent intent = new Intent(TechInfoActivity.this,  FontTestActivity.class);
              // Started through the tracked helper with the tag "tia:font_test".
              BaseActivity.startTrackedActivity(TechInfoActivity.this, intent, "tia:font_test");
            }
          }
        });
      }
    });
    infoController.bind(infoServer, infoSendLog, infoSendScreenshot, infoClearIni, infoFontTest);
  }

  @Override
  public String getDebugTag() {
    return "TechInfoActivity";
  }
}
