/*
 * Lists saved setting files from an NFCTempHumidity folder under the cache directory given by
 * FileUtils. Each row reads its file, parses it as a ThSetting and shows the order's creator,
 * time, company, product and addresses. addFile appends files whose name is not yet listed.
 * trimToLimit deletes entries from the front, on disk as well, until at most 20 remain.
 */
package com.evvirio.iot.nfctemp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfigFileAdapter extends BaseAdapter {
    private List<File> files = new ArrayList<File>();
    public Activity activity;

    public ConfigFileAdapter(Activity activity) {
        this.activity = activity;
        loadFiles(this.activity);
    }

    /**
     * Only files present when the adapter is built are listed, in listFiles order. A null result
     * from listFiles leaves the list empty.
     */
    private void loadFiles(Context context) {
        File rootDir = FileUtils.getCacheDir(context);
        File cacheDir = FileUtils.getOrCreateDir(rootDir, "/NFCTempHumidity");
        File[] filesInDir = cacheDir.listFiles();
        if (filesInDir != null) {
            for(int i = 0;i < filesInDir.length;i ++) {
                this.files.add(filesInDir[i]);
            }
        }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Names are compared, not paths, so a file whose name is already listed is ignored even if it
     * lives elsewhere. New files go to the end.
     */
    public void addFile(File file) {
        Boolean isExist = false;
        int fileNumber = 0;
        for(int j = 0;j<files.size();j++){
            if(files.get(j).getName().equals(file.getName())){
                return;
            }
        }
        if(isExist) {
            files.remove(fileNumber);
            notifyDataSetChanged();
            files.add(file);
            notifyDataSetChanged();
        } else {
            files.add(file);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes from the front and also deletes each file from disk. Example: with 23 entries, the
     * first three are deleted.
     */
    public void trimToLimit() {
        while (files.size() > 20) {
            files.get(0).delete();
            files.remove(0);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row re-reads and parses its file on every call. When readBytes gives null, only the
        // file name is shown.
        View v = View.inflate(activity, R.layout.adapter_config_files_list, null);
        TextView textPath = v.findViewById(R.id.config_file_name);
        FileViewHolder viewHolder = new FileViewHolder(v);
        File f = files.get(position);
        byte[] fData = FileUtils.readBytes(f);
        textPath.setText(f.getName());
        if (fData != null) {
            String thSettingJson =new String(fData, FileUtils.CHARSET);
            ThSetting thSetting = ThSetting.fromJson(thSettingJson);
            viewHolder.creatorText.setText(thSetting.getOrder().getCreator());
            viewHolder.timeText.setText(thSetting.getOrder().getTime());
            viewHolder.companyText.setText(thSetting.getOrder().getCompanyName());
            viewHolder.produceText.setText(thSetting.getOrder().getProduceName());
            viewHolder.receiptAddrText.setText(thSetting.getOrder().getReceiptAddr());
            viewHolder.shipAddrText.setText(thSetting.getOrder().getSendAddr());
        }
        return v;
    }

    class FileViewHolder{
        public TextView companyText;
        public TextView produceText;
        public TextView creatorText;
        public TextView shipAddrText;
        public TextView receiptAddrText;
        public TextView timeText;

        public FileViewHolder(View view) {
            creatorText = view.findViewById(R.id.tv_creater);
            timeText = view.findViewById(R.id.tv_waybill_time);
            companyText = view.findViewById(R.id.tv_company_name);
            produceText = view.findViewById(R.id.tv_produce_name);
            receiptAddrText = view.findViewById(R.id.tv_receipt_addr);
            shipAddrText = view.findViewById(R.id.tv_ship_addr);
        }
    }
}
