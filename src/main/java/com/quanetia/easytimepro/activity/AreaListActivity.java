/*
 * Shows the areas returned by a SOAP service in a list, keeps their selection state, and on
 * confirm broadcasts the selected codes and names before closing. onCreate wires the views, then
 * getData calls pull_area. The JSON reply is parsed into mAreaList, a tree in which each AreaM
 * holds its children in subs, and that tree is handed to AreaListAdapter. The two toggle rows
 * change selection flags on the tree and refresh the adapter. The confirm row walks the tree
 * depth-first and collects selected entries into two StringBuilders that are shared across calls.
 */
package com.quanetia.easytimepro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.activity.adapter.AreaListAdapter;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.bean.AreaM;
import com.quanetia.easytimepro.share.MessageEvent;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the three action rows registered in init and branches on the clicked
 * view's id.
 */
public final class AreaListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds only top-level areas; deeper levels are reached through each entry's subs list, so
     * every tree walk below has to recurse.
     */
    private final List<AreaM> mAreaList = new ArrayList<AreaM>();
    private AreaListAdapter mAdapterArea;
    private boolean mIsChild;

    @Override
    protected void onCreate(@org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_list);
        init();
        getData();
    }

    /**
     * Toggle states for the select-all row and the select-sub row; each click flips one of them,
     * and its icon follows.
     */
    private boolean mIsAllDepartment, mIsAllChildDepartment;
    /**
     * Reused on every confirm and cleared first, because checkForSubValues appends into these
     * fields directly rather than returning a value.
     */
    private final StringBuilder mStrCode = new StringBuilder();
    private final StringBuilder mStrName = new StringBuilder();

    private void init() {
        changeTitle("Select Area");

        // The adapter must exist before getData runs, because the success callback pushes parsed
        // data into it.
        mAdapterArea = new AreaListAdapter();
        ((RecyclerView) findViewById(R.id.rlv_sr)).setLayoutManager(new LinearLayoutManager(getContext()));
        ((RecyclerView) findViewById(R.id.rlv_sr)).setAdapter(mAdapterArea);

        // All three rows route to onClick, which tells them apart by view id.
        findViewById(R.id.lay_all_dm).setOnClickListener(this);
        findViewById(R.id.lay_sd_dm).setOnClickListener(this);
        findViewById(R.id.lay_ok_sd).setOnClickListener(this);
    }

    private void getData() {
        // The endpoint is the stored IPAddress preference with the service path appended, so that
        // stored value has to end with a path separator.
        String url = PreferencesUtils.getString("IPAddress") + "BioTimeAppDepartment/soap";
        SoapUtil.Companion.getInstance(getContext()).call(
                url,
                "pull_area",
                null,
                true,
                null,
                new SoapClient.ISoapUtilCallback() {
                    @Override
                    public void onSuccess(Object result, SoapSerializationEnvelope envelope, String message) {
                        LogUtil.d(String.valueOf(result));
                        // A null result becomes the text "null" here, which is not empty, so only
                        // an empty string reply stops parsing.
                        if (TextUtils.isEmpty(String.valueOf(result)))
                            return;
                        // Parsing appends to mAreaList without clearing it, so a second successful
                        // call would add the areas again.
                        getJsonData(String.valueOf(result));
                        // Refreshes the list with the select-sub flag as it stands when the reply
                        // arrives.
                        if (null != mAdapterArea)
                            mAdapterArea.updateData(mAreaList, mIsAllChildDepartment);
                    }

                    @Override
                    public void onFailure(@org.jetbrains.annotations.Nullable Exception e, String message) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish(String code, String message) {
                    }
                }
        );
    }

    private void getJsonData(String body) {
        try {
            // Expects the reply body to be a JSON array of area objects.
            JSONArray jsonArray = new JSONArray(body);
            for (int i = 0, len = jsonArray.length(); i < len; ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Entries parsed before a malformed element stay in mAreaList, because the
                // exception is caught outside the loop.
                if (null != jsonObject)
                    mAreaList.add(getSubDepartments(jsonObject));
            }

            LogUtil.d(getTAG(), "mDepartmentList ==> " + mAreaList.size());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one AreaM from a JSON object; missing parent_id, code or name become empty strings,
     * which later marks an entry with no parent_id as a root.
     */
    private AreaM getSubDepartments(JSONObject jsonObject) {
        AreaM area = new AreaM();
        try {
            String parent_id =
                    jsonObject.has("parent_id") ? jsonObject.getString("parent_id") : "";
            String code =
                    jsonObject.has("code") ? jsonObject.getString("code") : "";
            String name =
                    jsonObject.has("name") ? jsonObject.getString("name") : "";

            area.setParent_id(parent_id);
            area.setCode(code);
            area.setName(name);

            // Gson deserialises the whole subs array into AreaM children, so nested levels come
            // from Gson's field mapping rather than from the manual field reads above.
            if (jsonObject.has("subs")) {
                JSONArray subs = jsonObject.getJSONArray("subs");
                Gson gson = new Gson();
                area.setSubs(gson.fromJson(subs.toString(), new TypeToken<List<AreaM>>() {
                }.getType()));

                for (int i = 0, len = subs.length(); i < len; ++i) {
                    JSONObject subObject = subs.getJSONObject(i);
                    if (null != subObject) {
                        getSubDepartments(subObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return area;
    }

    /**
     * Sets the flag on top-level entries only, then redraws, passing the same value as the
     * adapter's second argument.
     */
    private void setAllSubCheckBox(boolean checked) {
        for (int i = 0, size = mAreaList.size(); i < size; ++i) {
            mAreaList.get(i).setIsselect$app_intelitimeRelease(checked);
        }
        if (null != mAdapterArea)
            mAdapterArea.updateData(mAreaList, checked);
    }

    @Override
    public void onClick(@org.jetbrains.annotations.Nullable View view) {
        // A null view yields a null id, which matches none of the branches, so the method returns
        // without doing anything.
        Integer id = (null != view ? view.getId() : null);
        AreaListAdapter adapter;

        if (id == null || id != R.id.lay_all_dm) {
            if (id == null || id != R.id.lay_sd_dm) {
                if (id == null || id != R.id.lay_ok_sd) {
                    return;
                }
                // Clears the results of any earlier confirm so codes are not repeated.
                StringsKt.clear(this.mStrCode);
                StringsKt.clear(this.mStrName);

                int i = 0;

                // Depth-first walk: each top-level entry is appended before its descendants. For
                // example, a selected root "1" with a selected child "2" gives "1,2,".
                for (int size = this.mAreaList.size(); i < size; ++i) {
                    if (this.mAreaList.get(i).isselect()) {
                        this.mStrCode.append((this.mAreaList.get(i)).getCode()).append(",");
                        this.mStrName.append((this.mAreaList.get(i)).getName()).append(",");
                    }

                    Collection subs = (this.mAreaList.get(i)).getSubs();

                    if (subs != null && !subs.isEmpty()) {
                        List subList = (this.mAreaList.get(i)).getSubs();
                        Intrinsics.checkNotNull(subList);
                        this.checkForSubValues(subList);
                    }
                }

                String strCode = this.mStrCode.toString();
                String strName = this.mStrName.toString();
                // substring(0, length) keeps the whole string, so the trailing comma stays in what
                // is posted.
                String selectedCodes = String.valueOf(strCode).substring(0, strCode.length());
                String selectedNames = String.valueOf(strName).substring(0, strName.length());
                if (selectedCodes.length() > 0) {
                    LogUtil.d(this.getTAG(), "selected dep values :: " + selectedCodes);
                    LogUtil.d(this.getTAG(), "selected dep names :: " + selectedNames);
                }

                // The event is posted even when nothing is selected, with empty code and name
                // strings.
                EventBus.getDefault().post(new MessageEvent("AR_ID", selectedCodes, selectedNames));
                this.finish();
                return;
            }
            // Flips the select-sub state and swaps its icon; item flags are not changed here, only
            // the flag passed to the adapter.
            mIsAllChildDepartment = !mIsAllChildDepartment;

            LogUtil.d(getTAG(), "list father " + (mAreaList));
            ((ImageView) findViewById(R.id.img_sd_dm1)).setImageResource(
                    mIsAllChildDepartment ? R.drawable.zk_check : R.mipmap.ic_action_05
            );
            adapter = this.mAdapterArea;
            // Throws if the adapter is null, unlike the select-all branch, which returns quietly.
            Intrinsics.checkNotNull(adapter);
        } else {
            // Select-all flips its state and applies it to every top-level entry.
            mIsAllDepartment = !mIsAllDepartment;
            ((ImageView) findViewById(R.id.img_all_dm)).setImageResource((mIsAllDepartment ? R.drawable.zk_check : R.mipmap.ic_action_05));

            int i = 0;

            for (int size = this.mAreaList.size(); i < size; ++i) {
                // parent_id is filled with "" when absent, so an empty value marks a root. A null
                // value would make checkNotNull below throw.
                CharSequence parentId = this.mAreaList.get(i).getParent_id();
                Boolean isRoot;
                if (parentId != null) {
                    isRoot = parentId.length() == 0;
                } else {
                    isRoot = null;
                }
                Intrinsics.checkNotNull(isRoot);
                // Roots also push the new state down through their whole subtree; non-roots only
                // change their own flag.
                if (isRoot) {
                    this.mAreaList.get(i).setIsselect(this.mIsAllDepartment);
                    List subs = (this.mAreaList.get(i)).getSubs();
                    if (null != subs) {
                        this.setAllValueForSub(subs);
                    }
                    continue;
                }

                (this.mAreaList.get(i)).setIsselect(this.mIsAllDepartment);
            }

            adapter = this.mAdapterArea;
            if (adapter == null) {
                return;
            }
        }

        // Both toggle branches end here and redraw with the current select-sub flag.
        adapter.updateData(this.mAreaList, this.mIsAllChildDepartment);
    }

    /**
     * Clears the selection on every node in the given list and, recursively, on all of their
     * descendants.
     */
    private void setIterativeFalse(List<AreaM> mSubList) {
        Iterator iterator = mSubList.iterator();

        while (iterator.hasNext()) {
            AreaM area = (AreaM) iterator.next();
            area.setIsselect(false);
            Collection child = area.getSubs();

            boolean hasChildren = !(child == null || child.isEmpty());
            if (hasChildren) {
                List children = area.getSubs();
                if (children != null) {
                    this.setIterativeFalse(children);
                }
            }
        }
    }

    /**
     * Mirror of setIterativeFalse: marks every node in the subtree as selected.
     */
    private void setIterativeTrue(List<AreaM> mSubList) {
        Iterator iterator = mSubList.iterator();

        while (iterator.hasNext()) {
            AreaM area = (AreaM) iterator.next();
            area.setIsselect(true);
            Collection child = area.getSubs();

            boolean hasChildren = !(child == null || child.isEmpty());
            if (hasChildren) {
                List children = area.getSubs();
                if (children != null) {
                    this.setIterativeTrue(children);
                }
            }
        }
    }

    /**
     * Copies the select-sub state onto every node in the subtree, parents before their children.
     */
    private void setValueForSub(List<AreaM> mSubList) {
        int i = 0;
        for (int size = mSubList.size(); i < size; ++i) {
            (mSubList.get(i)).setIsselect(mIsAllChildDepartment);
            Collection subs = (mSubList.get(i)).getSubs();
            boolean noChildren = (subs == null || subs.isEmpty());
            if (!noChildren) {
                List children = (mSubList.get(i)).getSubs();
                Intrinsics.checkNotNull(children);
                this.setValueForSub(children);
            }
        }

    }

    /**
     * Copies the select-all state onto every node in the subtree; the select-all branch calls it
     * for each root's children.
     */
    public final void setAllValueForSub(List<AreaM> mSubList) {
        int i = 0;

        for (int size = mSubList.size(); i < size; ++i) {
            ( mSubList.get(i)).setIsselect(mIsAllDepartment);
            Collection subs = ( mSubList.get(i)).getSubs();
            boolean noChildren = (subs == null || subs.isEmpty());
            if (!noChildren) {
                List children = ( mSubList.get(i)).getSubs();
                Intrinsics.checkNotNull(children);
                this.setAllValueForSub(children);
            }
        }

    }

    /**
     * Appends the code and name of each selected node in the subtree to the shared builders, with
     * a comma after each one.
     */
    private void checkForSubValues(List<AreaM> mSubList) {
        int i = 0;

        for (int size = mSubList.size(); i < size; ++i) {
            // A node's own state is checked independently of its parent, so a selected child under
            // an unselected parent is still collected.
            if (mSubList.get(i).isselect()) {
                mStrCode.append((mSubList.get(i)).getCode()).append(",");
                mStrName.append((mSubList.get(i)).getName()).append(",");
            }

            Collection children = (mSubList.get(i)).getSubs();
            boolean noChildren = (children == null || children.isEmpty());
            if (!noChildren) {
                List subs = (mSubList.get(i)).getSubs();
                Intrinsics.checkNotNull(subs);
                this.checkForSubValues(subs);
            }
        }

    }
}
