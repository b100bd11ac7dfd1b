/*
 * Lists the names of VmgResources' public fields that start with "vmg_" in a ListView through a
 * VmgDemoAdapter. Two buttons change the adapter's zoom by -10 or +10 and show its zoomPercent as
 * a whole percent.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.VmgDemoAdapter;
import app.animation.ListViewStyler;
import app.animation.Log;
import resources.VmgResources;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {

  private ArrayList<String> getVmgResourceNames()
  {

    ArrayList<String> result = new ArrayList<String>();
    // getFields returns only public fields, inherited ones included, and reflection does not fix
    // their order, so the list order is not guaranteed.
    Field[] fields = VmgResources.class.getFields();
    for (Field f : fields) {

      try
      {
        String fieldName = f.getName();
        if (fieldName!=null && fieldName.startsWith("vmg_")) {
          // Only the field name is collected; the field's value is never read.
          result.add(fieldName);
        }
      }
      catch (Exception e)
      {
        Log.exception(e);
      }

    }
    return result;
  }


  @Override
  public void refreshActionBar() {
    super.refreshActionBar();
    setActionBarTitle("VMG-ресурсы");
    updateActionBar();
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.vmgDemoBtnDec : {
        resourceAdapter.zoomBy(-10.0F);
        // "%.0f%%" rounds to no decimals and doubles the percent sign, so 110.0 shows as "110%".
        currentValueText.setText(String.format("%.0f%%",resourceAdapter.zoomPercent));
        break;
      }
      case R.id.vmgDemoBtnInc : {
        resourceAdapter.zoomBy(10.0F);
        currentValueText.setText(String.format("%.0f%%",resourceAdapter.zoomPercent));
        break;
      }
    }
  }



  private TextView currentValueText;
  private VmgDemoAdapter resourceAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vmg_demo);
    // The zoom text stays as the layout set it until the first button click.
    currentValueText = (TextView)findViewById(R.id.vmgDemoCurrValue);
    Button vmgDemoBtnInc = (Button) findViewById(R.id.vmgDemoBtnInc);
    Button vmgDemoBtnDec = (Button) findViewById(R.id.vmgDemoBtnDec);
    vmgDemoBtnInc.setOnClickListener(this);
    vmgDemoBtnDec.setOnClickListener(this);

    ListView vmgDemoEdit = (ListView)findViewById(R.id.vmgDemoListView);
    ListViewStyler.apply(vmgDemoEdit,this,true);

    // The adapter is stored in a field because onClick uses it for zooming.
    vmgDemoEdit.setAdapter(resourceAdapter = new VmgDemoAdapter(this, getVmgResourceNames()));
  }
}
