/*
 * Lists launchable apps so the user can pick one, whose package, label and icon go back to the
 * calling activity. onCreate sets up the RecyclerView. An RxJava chain then runs queryAppInfo and
 * builds the adapter on an IO thread. On the main thread it attaches the adapter and fades out the
 * loading view. No item is ever emitted; all the work happens through onComplete.
 */
package com.tencent.qnet.Component;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.tencent.qnet.R;
import com.tencent.qnet.UI.AppListAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseAppActivity extends AppCompatActivity {
    /**
     * Set in onCreate and never cleared, so getInstance returns null before the first creation and
     * the most recently created activity after it.
     */
    private static ChooseAppActivity instance;
    private View loadingView;
    private FastScroller fastScroller;
    private RecyclerView appListView;
    private AppListAdapter adapter;

    /**
     * Filled by queryAppInfo; index 0 is always the all-apps placeholder entry.
     */
    public List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();

    /**
     * A non-static inner class, so instances are created from inside the activity, as queryAppInfo
     * does.
     */
    public class AppInfo {   //定义一个内部类，用来封装应用的信息
        public String pkgName;
        public String appLabel;
        public Drawable appIcon;
    }

    public static ChooseAppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_apps);
        instance = this;
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = findViewById(R.id.loading);
        //initialize recyclerView
        appListView = findViewById(R.id.list);
        appListView.setLayoutManager(new LinearLayoutManager(ChooseAppActivity.this, LinearLayoutManager.VERTICAL, false));
        appListView.setItemAnimator(new DefaultItemAnimator());

        fastScroller = findViewById(R.id.fastscroller);


        Observable.create(new ObservableOnSubscribe<List<AppInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppInfo>> emitter) throws Exception {
                // Runs on Schedulers.io, so loading labels and icons for every app stays off the
                // main thread; the adapter is built only after the list is filled.
                queryAppInfo();
                adapter = new AppListAdapter();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())//在子线程中进行查询操作
                .observeOn(AndroidSchedulers.mainThread())//在主线程中显示数据
                .subscribe(new Observer<List<AppInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<AppInfo> appList) {

                    }

                    // An exception thrown in subscribe ends up here and is ignored, so the loading
                    // view stays and the list stays hidden.
                    @Override
                    public void onError(Throwable e) {

                    }

                    // Delivered on the main thread because of observeOn, which the view calls
                    // below require.
                    @Override
                    public void onComplete() {
                        //set adapter
                        appListView.setAdapter(adapter);

                        //set recyclerView to fastScroller
                        fastScroller.setRecyclerView(appListView);

                        //make recyclerView visible with simple fadeIn animation
                        appListView.setAlpha(0.0F);
                        appListView.setVisibility(View.VISIBLE);
                        // Durations of 1 ms make both fades effectively instant.
                        appListView.animate().alpha(1.0F).setDuration(1);

                        loadingView.animate().alpha(0.0F).setDuration(1).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Set to GONE after the fade so the invisible loading view no
                                // longer takes layout space.
                                loadingView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                });


    }

    /**
     * Rebuilds mlistAppInfo from scratch: it clears the list, adds the placeholder, then appends
     * every launcher activity sorted by display name, skipping this app. An app with two launcher
     * activities gives two entries with the same package.
     */
    public void queryAppInfo() {
        PackageManager pm = this.getPackageManager(); // 获得PackageManager对象
        // 通过查询，获得所有ResolveInfo对象.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 通过getPackageManager()的queryIntentActivities方法遍历
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
        // 调用系统排序 ， 根据name排序,使其看起来有序
        Collections.sort(resolveInfos,new ResolveInfo.DisplayNameComparator(pm));
        if(mlistAppInfo != null){
            mlistAppInfo.clear();
            AppInfo myAppInfo = new AppInfo();
            myAppInfo.appLabel= getResources().getString(R.string.all_app);
            myAppInfo.pkgName = getResources().getString(R.string.for_system);
            myAppInfo.appIcon = getResources().getDrawable(R.drawable.ic_all_app);
            mlistAppInfo.add(myAppInfo);
            for(ResolveInfo reInfo : resolveInfos){
                String pkgName = reInfo.activityInfo.packageName; // 获得应用程序的包名
                String appLabel = (String) reInfo.loadLabel(pm); // 获得应用程序的Label
                Drawable icon = reInfo.loadIcon(pm); // 获得应用程序图标
                //封装AppInfo 对象
                AppInfo appInfo = new AppInfo();
                appInfo.appLabel = appLabel;
                appInfo.pkgName = pkgName;
                appInfo.appIcon = icon;
                // A literal package comparison drops this tool from its own list.
                if(!appInfo.pkgName.equals("com.tencent.qnet")){
                    mlistAppInfo.add(appInfo);
                }
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent localIntent = new Intent();
                localIntent.putExtra("choose_app_package", "");
                localIntent.putExtra("choose_app_name", "");
                localIntent.putExtra("choose_app_icon", "");
                // Reported as RESULT_OK with empty extras; BaseActivity sees a total length of
                // zero and stores no choice.
                setResult(Activity.RESULT_OK, localIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishing here sets no result, so the caller gets RESULT_CANCELED with null data.
        super.onBackPressed();
    }
}
