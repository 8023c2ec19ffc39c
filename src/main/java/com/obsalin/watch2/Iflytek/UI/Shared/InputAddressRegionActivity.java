/*
 * Lets the user drill down through nested region lists, up to five levels, and returns the chosen
 * names to the caller. Each fetch sends the current selection to requestDistrict. Its response
 * replaces that selection with the fetched district, raises level by one, and shows the district's
 * children in AddressAdapter. A tap on an item records the next selection and fetches again. The
 * level counter and the selection fields are shared by getCurrentDistrict, onBackPressed and
 * finishWithResult, which reports the names once a street is tapped or a fetched district has no
 * children.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Model.Shared.District;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListDividerDecoration;

import java.util.ArrayList;
import java.util.Iterator;

public class InputAddressRegionActivity extends BaseActivity
{
    private RecyclerView addressList;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Depth of the list on screen, from 1 before any fetch up to 5 for streets; it rises by one
     * after each successful fetch and falls by one on back, and both getCurrentDistrict and the
     * click guard read it.
     */
    private int level = 1;
    /**
     * One selection per level; after a fetch each holds the district returned by the server rather
     * than the tapped list item, and province through street become the names passed back.
     */
    private District nation;
    private District province;
    private District city;
    private District county;
    private District street;

    /**
     * When true, the three codes listed in requestDistrict are removed from the first list.
     */
    private boolean filterHmt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list);

        // Read before the first request because the filter is only applied when the first list of
        // children is built.
        filterHmt = getIntent().getBooleanExtra("INTENT_KEY_IS_FILTER_HMT",false);

        initViews();

        // The first call runs at level 1 with nation still null, so the top district is requested
        // with no parent.
        requestDistrict();
    }

    private void initViews()
    {
        setTitleRes(R.string.str_select_region);

        addressList = findViewById(R.id.base_list);
        addressList.setHasFixedSize(true);
        addressList.setLayoutManager(new LinearLayoutManager(this));
        addressList.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL,false));
        addressList.setAdapter(new AddressAdapter());

        refreshLayout = findViewById(R.id.base_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pulling repeats requestDistrict for getCurrentDistrict(); while a list is shown the
        // selection for its own level is still null, so past level 1 the step drops the response
        // after clearing the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDistrict();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Cleared first because the list is swapped at once, without waiting for any fetch still
        // running.
        refreshLayout.setRefreshing(false);

        // Each case clears the selections of the current and previous level and reshows the list
        // one level up, whose items still carry the level tag they got when built, so the click
        // guard accepts them once level drops; e.g. at 5 (streets) back clears street and county,
        // shows city's children and level becomes 4.
        switch (level)
        {
            case 5:
                street = null;
                county = null;
                ((AddressAdapter)addressList.getAdapter()).setDistricts(city.getChildren());
                break;
            case 4:
                county = null;
                city = null;
                ((AddressAdapter)addressList.getAdapter()).setDistricts(province.getChildren());
                break;
            case 3:
                city = null;
                province = null;
                ((AddressAdapter)addressList.getAdapter()).setDistricts(nation.getChildren());
                break;
            // At level 2 or lower the activity closes with no result; level is still decremented
            // afterwards.
            default:
                super.onBackPressed();
                break;
        }
        level--;
    }

    private void requestDistrict()
    {
        // Captured before sending so the step can tell whether the user picked something else
        // while the fetch ran.
        final District currentDistrict = getCurrentDistrict();

        final TokenRequest tokenRequest = new TokenRequest();

        tokenRequest.steps.add(
                new RequestStep()
                {
                    @Override
                    public void execute()
                    {
                        // The step runs on each state change of the request: while fetching only
                        // the spinner shows, and the done branch does all the work.
                        if (tokenRequest.state == OurRequest.ResRequestState.Getting)
                        {
                            refreshLayout.setRefreshing(true);
                        }
                        else if(tokenRequest.isDone())
                        {
                            refreshLayout.setRefreshing(false);

                            if(currentDistrict == null && level != 1)
                            {
                                // nothing was selected at this level, so there is nothing to show
                                return;
                            }

                            if(currentDistrict != null && currentDistrict != getCurrentDistrict())
                            {
                                // the selection changed while the request was running
                                return;
                            }

                            // Code 10 is the branch that carries a district in extras, 19 carries
                            // an error code and message, and any other code goes to
                            // ErrorDialogHelper.
                            if(tokenRequest.resultCode == 10)
                            {
                                final District district = (District)tokenRequest.extras.get("district");

                                if(district == null)
                                {
                                    // A missing district ends selection with the names collected
                                    // so far.
                                    finishWithResult();
                                    return;
                                }

                                // The fetched district replaces the selection for the current
                                // level before level advances, so finishWithResult reports the
                                // server's names.
                                district.setLevel(level);

                                switch (level)
                                {
                                    case 2:
                                        province = district;
                                        break;
                                    case 3:
                                        city = district;
                                        break;
                                    case 4:
                                        county = district;
                                        break;
                                    case 5:
                                        street = district;
                                        break;
                                    default:
                                        nation = district;
                                        break;
                                }
                                // After this increment level names the depth of the children about
                                // to be shown; e.g. a province fetched at level 2 is stored as
                                // province, level becomes 3 and its cities are listed.
                                level++;
                                ArrayList<District> districts = district.getChildren();
                                // A district with no children ends the choice here, even above
                                // street level.
                                if(districts == null || districts.isEmpty())
                                {
                                    finishWithResult();
                                    return;
                                }

                                // Level 2 here means the list being built is the children of the
                                // first fetched district; Iterator.remove is used because removing
                                // inside a for-each would throw ConcurrentModificationException.
                                if(level == 2 && filterHmt)
                                {
                                    Iterator<District> it = districts.iterator();
                                    while (it.hasNext())
                                    {
                                        String code = it.next().getCode();
                                        if(code.equals("810000") || code.equals("820000") || code.equals("710000"))
                                            it.remove();
                                    }
                                }

                                // Tagging every child with the new level lets the click guard
                                // ignore items that belong to another level.
                                for(District d:districts)
                                    d.setLevel(level);
                                ((AddressAdapter)addressList.getAdapter()).setDistricts(districts);
                                // Each new list starts at the top instead of keeping the previous
                                // scroll offset.
                                addressList.scrollToPosition(0);
                                return;
                            }
                            else if(tokenRequest.resultCode == 19)
                            {
                                String errorCode = (String)tokenRequest.extras.get("errorCode");
                                String errorMessage = (String)tokenRequest.extras.get("errorMsg");

                                new CommonDialog.AlertDialogBuilder(InputAddressRegionActivity.this)
                                        .setTitle(R.string.str_dialog_failed)
                                        .setMessage((CharSequence)(errorMessage + "[" + errorCode + "]"))
                                        .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            ErrorDialogHelper.showErrorCode(InputAddressRegionActivity.this,R.string.str_dialog_failed, tokenRequest.resultCode);
                        }
                    }
                }
        );

        // The step is added before sending so it is in place for the first state change.
        AppManager.getInstance().getSharedModel().requestDistrict(tokenRequest, currentDistrict);
    }

    /**
     * Maps level to its selection field; level 1 and any value outside 2 to 5 fall to nation.
     */
    private District getCurrentDistrict()
    {
        switch (level)
        {
            case 5:
                return street;
            case 4:
                return county;
            case 3:
                return city;
            case 2:
                return province;
            default:
                return nation;
        }
    }

    private void finishWithResult()
    {
        Intent intent = new Intent();
        // Unselected levels are sent as empty strings so the caller always finds all four keys.
        intent.putExtra("INTENT_KEY_ADDRESS_PROVINCE", province != null ? province.getName() : "");
        intent.putExtra("INTENT_KEY_ADDRESS_CITY", city != null ? city.getName() : "");
        intent.putExtra("INTENT_KEY_ADDRESS_COUNTY", county != null ? county.getName() : "");
        intent.putExtra("INTENT_KEY_ADDRESS_STREET", street != null ? street.getName() : "");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the names of the current list; setDistricts swaps in a whole new list and redraws
     * every row.
     */
    private class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder>
    {
        private ArrayList<District> districts;

        private void setDistricts(ArrayList<District> districts)
        {
            this.districts = districts;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_region, parent, false);
            return new AddressViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AddressViewHolder viewHolder, int position)
        {
            final District district = districts.get(position);
            viewHolder.nameView.setText(district.getName());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // Skips items whose level tag differs from the current depth.
                    if(district.getLevel() != level)
                        return;

                    switch (level)
                    {
                        case 2:
                            province = district;
                            break;
                        case 3:
                            city = district;
                            break;
                        case 4:
                            county = district;
                            break;
                        case 5:
                            street = district;
                            break;
                    }
                    // Street is the deepest level, so a tap there finishes at once; at other
                    // levels the tapped item becomes the selection and is fetched to get its
                    // children.
                    if(level == 5)
                        finishWithResult();
                    else
                        requestDistrict();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // Zero rows until the first fetch supplies a list.
            return districts == null ? 0 : districts.size();
        }

        final class AddressViewHolder extends RecyclerView.ViewHolder
        {
            private TextView nameView;

            public AddressViewHolder(View itemView)
            {
                super(itemView);

                nameView = itemView.findViewById(R.id.address_region_name);
            }
        }
    }
}
