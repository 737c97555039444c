package com.CysaRen.cysaren;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AboutActivity extends Activity {

    private TextView mOfficialSite;
    private TextView mServiceItem;
    private TextView mPrivacyPolicy;
    private ListView mLststatement;

    /**
     * Hands ContentViewer resource ids rather than resolved text; callers that have no subtitle
     * pass 0 in that slot.
     */
    private void showContentViewer(int titleId, int subTitleId, int contentId)
    {
        Intent intent = new Intent(this,ContentViewer.class);
        intent.putExtra(ContentViewer.Title, titleId);
        intent.putExtra(ContentViewer.SubTitle, subTitleId);
        intent.putExtra(ContentViewer.Content, contentId);
        startActivity(intent);
    }

    /**
     * Dispatches on the clicked view's id, and the three cases match the views wired in onCreate.
     * Each case turns its own entry red before leaving the screen, and that color is not reset
     * while this activity lives.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OfficialSite: {
                    mOfficialSite.setTextColor(getResources().getColor(R.color.Red));
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("http://www.vendor-site.example");
                    intent.setData(content_url);
                    // NEW_TASK lets the viewing app open in its own task rather than inside this
                    // one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AboutActivity.this.startActivity(intent);
                }
                break;
                case R.id.txt_serviceItem: {
                    mServiceItem.setTextColor(getResources().getColor(R.color.Red));
                    showContentViewer(R.string.app_termOfServiceTitle,
                            R.string.app_termOfServiceSubTitle,
                            R.string.app_termOfServiceContent);
                }
                break;
                case R.id.txt_privacypolicy: {
                    mPrivacyPolicy.setTextColor(getResources().getColor(R.color.Red));
                    showContentViewer(R.string.app_privacypolicyTitle,
                            0,
                            R.string.app_privacypolicyContent);
                }
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemSelect = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView)parent;
            int listViewId = listView.getId();
            switch(listViewId){
                case R.id.lst_statement:
                    switch((int)id){
                        case 0:
                            showContentViewer(R.string.app_CopyRightStatement,0,R.string.app_CopyRightContent);
                            break;
                        case 1:
                            showContentViewer(R.string.app_TrendmarkStatement,0,R.string.app_TrendmarkContent);
                            break;
                        case 2:
                            showContentViewer(R.string.app_ContactUs,0,R.string.app_ContactUsContent);
                            break;
                        default:
                            break;
                    }
                    break;
                default:break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version label is the package versionName prefixed by v, so a versionName of 2.1
        // shows as v2.1.
        String version = "v" + info.versionName;

        TextView tv = (TextView)findViewById(R.id.txt_version);
        tv.setText(version);

        mOfficialSite = (TextView)findViewById(R.id.txt_OfficialSite);
        mOfficialSite.setOnClickListener(onClick);

        mServiceItem = (TextView)findViewById(R.id.txt_serviceItem);
        mServiceItem.setOnClickListener(onClick);

        mPrivacyPolicy = (TextView)findViewById(R.id.txt_privacypolicy);
        mPrivacyPolicy.setOnClickListener(onClick);

        mLststatement = (ListView)findViewById(R.id.lst_statement);
        // Rows come from the aboutstatementarray resource in array order, which is the order the
        // item listener's id cases expect.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.aboutstatementarray, android.R.layout.simple_selectable_list_item);
        mLststatement.setAdapter(adapter);
        mLststatement.setOnItemClickListener(onItemSelect);
    }
}
