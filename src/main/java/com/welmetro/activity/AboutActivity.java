/*
 * Builds the About screen, which shows the app name with the configured version and a menu list
 * sized to show all its rows at once. Tapping a row looks up that row's string key and either
 * opens feedback or a bundled web page, offers an app-store chooser, runs an update check, or
 * recommends the app. The update check runs on a worker thread, and a Handler on the main thread
 * receives its result, closes the progress dialog and then acts on it.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.activity.adapter.MenuListAdapter;
import com.welmetro.utils.Misc;
import com.welmetro.utils.SdkShare;

public class AboutActivity extends ActionBarActivity {
    public AboutActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_about);


        // The trailing keys are the same two that the click listener later passes to
        // clearNewFeature.
        MenuListAdapter adapter = new MenuListAdapter(this, R.array.about2_menulist_label, R.array.about2_menulist_name,
                                                      new String[] {"score", "recommend"});
        
        TextView tv = (TextView)findViewById(R.id.about_version);
        tv.setText(String.format("%s %s", 
                                 getResources().getString(R.string.app_name),
                                 Config.value.mVersionName));

        
        ListView list = (ListView)findViewById(R.id.about_menulist);

        list.setAdapter(adapter);
        int hei = 0;

        // Size the list so that all its rows are shown without scrolling
        for (int i = 0; i < adapter.getCount(); ++i) {
            View v = adapter.getView(i, null, list);
            // Passing 0 for both specs means UNSPECIFIED with size 0, so each row reports its
            // natural height.
            v.measure(0, 0);
            hei += v.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Adds one divider between each pair of rows, so three 48px rows with a 1px divider give
        // 144 + 2 = 146px.
        params.height = hei + list.getDividerHeight()*(adapter.getCount()-1);
        list.setLayoutParams(params);
        
        list.setOnItemClickListener(new MenuItemOnclickListener(this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.goback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including the home/up arrow, closes this screen.
        finish();

        return super.onOptionsItemSelected(item);
    }
    
    private class MenuItemOnclickListener implements AdapterView.OnItemClickListener {

        private Activity mActivity;
        
        public MenuItemOnclickListener(Activity activity) {
            mActivity = activity;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast relies on the adapter returning each row's String key as its item.
            String todo = (String)parent.getAdapter().getItem(position);
                
            if ("feedback".equals(todo)) {
                mActivity.startActivity(new Intent(mActivity, SuggestActivity.class));
            } else if ("about".equals(todo)) {
                Intent in = new Intent(mActivity, WebViewActivity.class);
                in.putExtra("src", "about.html");
                mActivity.startActivity(in);
            } else if ("score".equals(todo)) {
                 ((MenuListAdapter)parent.getAdapter()).clearNewFeature(todo);
                 Intent in = new Intent(Intent.ACTION_VIEW, 
                                        Uri.parse("market://details?id=com.welmetro"));
                 // Needed because the view intent may be handled by a store app outside this task.
                 in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 // The chooser lets the user pick which installed app handles the store URI.
                 startActivity(Intent.createChooser(in, "请选择您常用的市场"));
            } else if ("checkupdate".equals(todo)) {
                final ProgressDialog dlg = new ProgressDialog(mActivity);
                dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog cannot be dismissed by the user and stays up until the handler
                // receives the result.
                dlg.setCancelable(false);
                dlg.setIndeterminate(true);
                dlg.setMessage(getResources().getString(R.string.msg_connect_to_server));
                dlg.show();
                // Created on the main thread without a looper argument, so handleMessage runs
                // there, where the dialog and activity can be touched.
                final Handler hdl = new Handler() {
                    @Override
                    public void handleMessage (Message msg) {
                        Intent in = (Intent)msg.obj;
                        dlg.dismiss();
                            
                        // A null intent means the check produced nothing to launch, so a short
                        // toast is shown instead.
                        if (in == null) {
                            Toast.makeText(mActivity, "已经是最新版本了", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            startActivity(in);
                        }
                    }
                };

                new Thread("xqb-update-chk") {
                    @Override
                    public void run() {
                        // This blocking call is kept off the main thread.
                        Intent in = Misc.checkUpdateVersion(mActivity);

                        // The handler ignores the what value of 1 and reads only obj, which is the
                        // intent or null.
                        hdl.sendMessage(hdl.obtainMessage(1, in));
                    }
                }.start();
            } else if ("recommend".equals(todo)) {
                ((MenuListAdapter)parent.getAdapter()).clearNewFeature(todo);
                // As with the store row, this row's new-feature mark is cleared before the
                // recommendation starts.
                SdkShare.recommendApp(mActivity);
            }            
        }
    }
}
