/*
 * RecyclerView adapter that shows one row per contact with only the name. It uses the list it is
 * given rather than a copy, so the owner's changes to that list appear after notifyDataSetChanged.
 */
package com.obsalin.watch2.Iflytek.UI.Call;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter
{
    private List<ContactsInfo> contacts;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates ContactViewHolder instances.
        bindContact((ContactViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    public ContactAdapter(Context context, List<ContactsInfo> contacts)
    {
        this.context = context;
        this.contacts = contacts;
    }

    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.recycler_contact_call_monitor_item, parent, false));
    }

    public void bindContact(ContactViewHolder holder, int position)
    {
        // A null entry gets an empty name so a recycled row does not keep an earlier contact's
        // text.
        if (contacts.get(position) == null)
        {
            holder.nameText.setText("");
        }
        else
        {
            final String name = contacts.get(position).getName();
            holder.nameText.setText(name);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        if (contacts == null)
        {
            return 0;
        }
        return contacts.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameText;

        public ContactViewHolder(View itemView)
        {
            super(itemView);

            // Looked up once per holder so that binding does not search the view tree again.
            nameText = itemView.findViewById(R.id.text_name);
        }
    }
}
