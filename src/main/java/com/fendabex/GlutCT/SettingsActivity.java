/*
 * Shows the app's settings as a list backed by the default SharedPreferences, and lets the user
 * change each entry through a text dialog, a week chooser or an image picker. onCreate sets up the
 * list view and preferences in initViews, then loadSettingsList builds the rows from settingItems
 * and installs the click handler. Every save path writes through the one shared editor, applies
 * it, and calls loadSettingsList again so the shown values refresh. The background row starts a
 * picker with request code 100; onActivityResult decodes the chosen image, saves it through
 * FileUtil.saveBackground and marks the preference as set.
 */
package com.fendabex.GlutCT;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fendabex.GlutCT.net.FileUtil;
import com.fendabex.GlutCT.ui.WeekChooserDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity{
    /**
     * Holds the activity itself, so the adapter and the dialogs built inside anonymous listeners
     * can reach a Context.
     */
    private Context context;
    private ListView listView;
    private SharedPreferences preferences;
    /**
     * One editor serves every save path; it is created in initViews, so initViews must run before
     * any row can be clicked.
     */
    private SharedPreferences.Editor editor;
    /**
     * Each row is {label, preference key, text shown while the stored value is empty}; the row
     * index is the position the click switch uses (0 id, 1 password, 2 week, 3 transparency, 4
     * background), so reordering rows changes which handler runs, and the last row has no case and
     * is display-only.
     */
    private String[][] settingItems={{"学号", "student_id", "未设置"}, {"教务密码", "password", "没有设置哦"}, {"当前周", "firstweek", "1"}, {"透明度", "transparency", "255"}, {"背景图", "background", "未设置"}, {"部分设置重启软件后生效", "", "比如透明度背景图这些吧"}};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        // initViews must come first because loadSettingsList reads preferences and listView.
        initViews();
        loadSettingsList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Treats the up arrow exactly like the back button, finishing this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void initViews() {
        listView = findViewById(R.id.settings_list);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
    }
    /**
     * Rebuilds the whole adapter from current preferences and re-registers the click listener;
     * every save path calls it again to refresh.
     */
    private void loadSettingsList() {
        List<Map<String, Object>> mList = new ArrayList<>();
        for (String[] s:settingItems) {
            Map<String, Object> iMap = new HashMap<>();
            iMap.put("key", s[0]);
            // An empty stored value counts as unset, so the row falls back to its default text;
            // for example an empty student_id shows the text in column 2.
            String stored=preferences.getString(s[1], "");
            // The password row never shows the stored value, only a fixed placeholder when one
            // exists.
            if(!s[0].equals("教务密码")) iMap.put("value", stored.equals("")?s[2]:stored);
            else iMap.put("value", stored.equals("")?s[2]:"密码设置啦");
            mList.add(iMap);
        }
        final SimpleAdapter adapter = new SimpleAdapter(
                context, mList, R.layout.settings_listview, new String[]{"key", "value"}, new int[]{R.id.text1, R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, final int position, long l) {
                // Final so the positive-button callbacks can read the text typed into the dialog.
                final EditText input;
                switch (position){
                    case 0:
                        input = new EditText(context);
                        // The id dialog is pre-filled with the stored value; the password dialog
                        // below starts empty.
                        input.setText(preferences.getString(settingItems[position][1], ""));
                        new AlertDialog.Builder(context).setTitle("请输入学号")
                                .setIcon(android.R.drawable.ic_menu_preferences).setView(input)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        editor.putString(settingItems[position][1], String.valueOf(input.getText()));
                                        editor.apply();
                                        loadSettingsList();
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                        break;
                    case 1:
                        input = new EditText(context);
                        new AlertDialog.Builder(context).setTitle("请输入教务密码")
                                .setIcon(android.R.drawable.ic_menu_preferences).setView(input)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        editor.putString(settingItems[position][1], String.valueOf(input.getText()));
                                        // remember_password is set to true only for a non-empty
                                        // password; saving an empty one leaves the flag as it was.
                                        if (!String.valueOf(input.getText()).equals("")) {
                                            editor.putBoolean("remember_password", true);
                                        }
                                        editor.apply();
                                        loadSettingsList();
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                        break;
                    case 2:
                        WeekChooserDialog weekDialog = new WeekChooserDialog(context);
                        weekDialog.showWeekPicker(true);
                        // Reloading on dismiss makes the new current-week value appear in the
                        // list.
                        weekDialog.setOnDismissListener(dialog -> loadSettingsList());
                        weekDialog.show();
                        break;
                    case 3:
                        input = new EditText(context);
                        input.setHint("90-255");
                        // Pre-filled from the row's displayed text, so an unset value shows the
                        // default 255; whatever is typed is stored as a string without parsing.
                        input.setText(((TextView)view.findViewById(R.id.text2)).getText());
                        new AlertDialog.Builder(context).setTitle("课程表控件透明度")
                                .setIcon(android.R.drawable.ic_menu_preferences).setView(input)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        editor.putString(settingItems[position][1], String.valueOf(input.getText()));
                                        editor.apply();
                                        loadSettingsList();
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                        break;
                    case 4:
                        pickBackgroundImage();
                        break;
                }
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 matches the request code in pickBackgroundImage; cancelled picks and other requests
        // are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            ContentResolver cr = this.getContentResolver();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                if (bitmap != null) {
                    FileUtil.saveBackground(context, bitmap);
                    // The bitmap is not used after saving, so its pixel memory is released here.
                    bitmap.recycle();
                    // Only a marker string is stored so the row stops showing its default; the
                    // image itself lives in the app's files directory.
                    editor.putString(settingItems[4][1], "已设置");
                    editor.apply();
                    loadSettingsList();
                }
            } catch (IOException e) {
                // On a decode failure the preference is left untouched and the list is not
                // reloaded.
                e.printStackTrace();
            }
        }
    }
    /**
     * The chosen image comes back through onActivityResult with request code 100.
     */
    private void pickBackgroundImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }



}
