/*
 * Lets the user pick departments from a tree and returns the choice to another screen. onCreate
 * builds the list, and getData then makes the pull_department SOAP call against the stored
 * IPAddress. The JSON array reply is parsed by getJsonData and getSubDepartments into
 * mDepartmentList, and the adapter is refreshed from it. The select-all row marks each root and
 * its whole subtree, and the child row flips a flag that is passed to the adapter. The OK row
 * walks the tree depth-first, collects the selected codes and names, posts them as a DM_ID
 * MessageEvent and closes; mDepartmentList is the state all three handlers share.
 */
package com.quanetia.easytimepro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.bean.DepartmentM;
import com.quanetia.easytimepro.share.MessageEvent;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapUtil;


import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DepartmentListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the top-level departments as parsed from the reply; children live in each entry's subs
     * list.
     */
    private final List<DepartmentM> mDepartmentList = new ArrayList<>();
    private DepartmentListAdapter mAdapterDepartment;
    /**
     * Reused on each OK tap to build the comma-terminated code string, with mStrName doing the
     * same for names.
     */
    private final StringBuilder mStrCode = new StringBuilder();
    private final StringBuilder mStrName = new StringBuilder();
    /**
     * Toggled by the select-all row; setAllValueForSub copies it into every node of a subtree.
     */
    private boolean mIsAllDepartment;
    /**
     * Toggled by the child row and passed to the adapter on every updateData call.
     */
    private boolean mIsAllChildDepartment;

    /**
     * 请求网络接口数据
     *
     */
    private void getData(){
        String url = PreferencesUtils.getString("IPAddress") + "BioTimeAppDepartment/soap";
        SoapUtil.Companion.getInstance(getContext()).call(url, "pull_department", null, true,
                null, new SoapClient.ISoapUtilCallback() {
                    @Override
                    public void onSuccess(Object result, SoapSerializationEnvelope envelope, String message) {
                        LogUtil.d(String.valueOf(result));
                        // An empty reply stops here, leaving the list and the adapter unchanged.
                        if(TextUtils.isEmpty(String.valueOf(result))) return;
                        getJsonData(String.valueOf(result));
                        if(mAdapterDepartment!=null) mAdapterDepartment.updateData(mDepartmentList, mIsAllChildDepartment);

                    }

                    @Override
                    public void onFailure(Exception e, String code) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish(String code, String message) {

                    }

                });
    }

    /**
     * 获取部门关系数据
     */
    private void getJsonData(String json){
        // Each non-null object in the top-level array becomes one entry appended to
        // mDepartmentList. A JSONException ends parsing, and any entries added before it are kept.
        try {
            JSONArray jsonArray = new JSONArray(json);
            int length = jsonArray.length();
            for (int index=0;index<length;index++){
                JSONObject jsonObject = jsonArray.getJSONObject(index);

                if (jsonObject != null) {
                    DepartmentM departmentM = getSubDepartments(jsonObject);
                    mDepartmentList.add(departmentM);
                }
            }
            LogUtil.d(getTAG(), "mDepartmentList ==> " + mDepartmentList.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private DepartmentM getSubDepartments(JSONObject mJsonSub) {
        DepartmentM department = new DepartmentM();
        try {
            // Missing keys become "". For {"code":"D1","name":"Sales"} the result has parent_id
            // "", code "D1", name "Sales" and null subs.
            String parent_id =
                    mJsonSub.has("parent_id") ? mJsonSub.getString("parent_id") : "";
            String code =
                    mJsonSub.has("code") ? mJsonSub.getString("code") : "";
            String name =
                    mJsonSub.has("name") ? mJsonSub.getString("name") : "";
            department.setParent_id(parent_id);
            department.setCode(code);
            department.setName(name);
            if (mJsonSub.has("subs")) {
                JSONArray arraySub = mJsonSub.getJSONArray("subs");
                // Gson converts the whole subs array, so the nested levels below this node are
                // built by Gson rather than by this method.
                List<DepartmentM> subList = new Gson().fromJson(arraySub.toString(),
                        new TypeToken<List<DepartmentM>>() {
                        }.getType());
                department.setSubs(subList);

                int subLength = arraySub.length();
                for (int subIndex = 0; subIndex < subLength; subIndex++) {
                    JSONObject subObject = arraySub.getJSONObject(subIndex);
                    if (subObject != null) {
                        getSubDepartments(subObject);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the department is returned with whatever fields were
            // set before it.
            e.printStackTrace();
        }
        return department;
    }

    private void init(){
        changeTitle(getString(R.string.SDepartment));

        // The adapter is created before getData runs, so the success callback has an adapter to
        // update.
        mAdapterDepartment = new DepartmentListAdapter();
        ((RecyclerView) findViewById(R.id.rlv_sd)).setLayoutManager(new LinearLayoutManager(getContext()));
        ((RecyclerView) findViewById(R.id.rlv_sd)).setAdapter(mAdapterDepartment);

        findViewById(R.id.lay_all_dm).setOnClickListener(this);
        findViewById(R.id.lay_sd_dm).setOnClickListener(this);
        findViewById(R.id.lay_ok_sd).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dep_list);
        init();
        getData();
    }

    @Override
    public void onClick(View v) {
        // id stays null for a null view, and then no branch runs.
        Integer id = null;
        if(v!=null) id = v.getId();

        if (id != null && id == R.id.lay_all_dm) {
                mIsAllDepartment = !mIsAllDepartment;

                ((ImageView) findViewById(R.id.img_all_dm)).setImageResource(mIsAllDepartment?R.drawable.zk_check:R.mipmap.ic_action_05);
                // Only entries with an empty parent_id (top level) are set directly. Their
                // descendants follow through setAllValueForSub.
                for(int i=0;i<mDepartmentList.size();++i){
                    CharSequence parent_id = mDepartmentList.get(i).getParent_id();
                    Boolean isRoot = null;
                    if(parent_id!=null){
                        isRoot = parent_id.length()==0;
                    }
                    if(isRoot){
                        mDepartmentList.get(i).setIsselect(mIsAllDepartment);
                        if(mDepartmentList.get(i).getSubs()!=null)
                            setAllValueForSub(mDepartmentList.get(i).getSubs());
                    }
                }
                if(mAdapterDepartment==null) return;
                mAdapterDepartment.updateData(mDepartmentList,mIsAllChildDepartment);
        } else if (id != null && id == R.id.lay_sd_dm) {
                // Only the flag and its icon change here; the list itself is handed back to the
                // adapter unmodified.
                mIsAllChildDepartment = !mIsAllChildDepartment;

                LogUtil.d(getTAG(), "list father " + mDepartmentList);

                ((ImageView) findViewById(R.id.img_sd_dm)).setImageResource(mIsAllChildDepartment?R.drawable.zk_check:R.mipmap.ic_action_05);

                mAdapterDepartment.updateData(mDepartmentList,mIsAllChildDepartment);
        } else if (id != null && id == R.id.lay_ok_sd) {
                // Both builders are cleared first so repeated taps do not accumulate earlier
                // selections.
                mStrCode.setLength(0);
                mStrName.setLength(0);
                // Each root is checked and then its subtree through checkForSubValues, so codes
                // appear in depth-first order with a parent before its children.
                for(int index=0;index<mDepartmentList.size();++index){
                    if (mDepartmentList.get(index).isselect()) {
                        mStrCode.append(mDepartmentList.get(index).getCode()).append(",");
                        mStrName.append(mDepartmentList.get(index).getName()).append(",");
                    }
                    if (mDepartmentList.get(index).getSubs()==null||mDepartmentList.get(index).getSubs().isEmpty()) {
                    }else{
                        checkForSubValues(mDepartmentList.get(index).getSubs());
                    }
                }
                // Every code keeps its trailing comma, so a selected root A with a selected child
                // B gives "A,B,". The substring calls below span the full length and leave the
                // strings as they are.
                String departments = mStrCode.toString();
                String departmentsName = mStrName.toString();
                String selectedCodes = departments.substring(0,departments.length());
                String selectedNames = departmentsName.substring(0,departmentsName.length());
                if (!TextUtils.isEmpty(selectedCodes)) {
                    LogUtil.d(getTAG(), "selected dep values :: " + selectedCodes);
                    LogUtil.d(getTAG(), "selected dep names :: " + selectedNames);
                }

                // The event is posted even when nothing is selected, carrying empty code and name
                // strings.
                EventBus.getDefault().post(new MessageEvent("DM_ID", selectedCodes, selectedNames));
                finish();
        }
    }

    /**
     * Sets every node in the given subtree, at any depth, to mIsAllChildDepartment.
     */
    private void setValueForSub(List<DepartmentM> mSubList){

        for(int i=0;i<mSubList.size();++i){
            mSubList.get(i).setIsselect(mIsAllChildDepartment);
            if (mSubList.get(i).getSubs()==null||mSubList.get(i).getSubs().isEmpty()) {
            }else{
                if(mSubList.get(i).getSubs()!=null)
                    setValueForSub(mSubList.get(i).getSubs());
            }
        }

    }

    /**
     * Sets every node in the given subtree, at any depth, to mIsAllDepartment. The list passed in
     * must not be null, while null or empty subs end the recursion.
     */
    public void setAllValueForSub(List<DepartmentM> mSubList){

        for(int i=0;i<mSubList.size();++i){
            mSubList.get(i).setIsselect(mIsAllDepartment);
            if (mSubList.get(i).getSubs()==null||mSubList.get(i).getSubs().isEmpty()) {
            }else{
                setAllValueForSub(mSubList.get(i).getSubs());
            }
        }

    }
    /**
     * Appends each selected node's code and name with a trailing comma, visiting a node before its
     * own subs.
     */
    private void checkForSubValues(List<DepartmentM> mSubList){
        for(int i=0;i<mSubList.size();i++){
            if (mSubList.get(i).isselect()) {
                mStrCode.append(mSubList.get(i).getCode()).append(",");
                mStrName.append(mSubList.get(i).getName()).append(",");
            }
            if (mSubList.get(i).getSubs()==null||mSubList.get(i).getSubs().isEmpty()) {
            }else{
                checkForSubValues(mSubList.get(i).getSubs());
            }
        }
    }
}
