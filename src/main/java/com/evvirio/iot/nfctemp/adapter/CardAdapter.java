/*
 * Backs a list of cards. Each DeviceCard read is wrapped in a CardItem, which takes its waybill
 * text from the JSON tag of the card's first CardSetting, and getView builds a fresh row and
 * CardViewHolder for each item. Binding a row starts a one-time CheckTempTask per item. The task
 * compares the setting's sensor readings with its limits on a background thread, stores a normal
 * or abnormal icon on the item, then triggers a redraw. Each item's checked flag stops this from
 * looping, and resetCard clears the flag to force a new check. Row checkboxes follow the check
 * mode and the fragment's selected flags.
 */
package com.evvirio.iot.nfctemp.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.fragments.FragmentDiscovery;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CardAdapter extends BaseAdapter {
    /**
     * Newest items sit at index 0. The list passed to the constructor is used directly, so outside
     * changes to it show after the next notify.
     */
    private List<CardItem> cards = new ArrayList<CardItem>();
    private boolean checkMode = false;
    private Context context;
    /**
     * Supplies the per-position checkbox flags read in getView.
     */
    FragmentDiscovery fragmentDiscovery;


    public CardAdapter(List<CardItem> cards, Context context, FragmentDiscovery fragmentDiscovery) {
        this.cards = cards;
        this.context = context;
        this.fragmentDiscovery = fragmentDiscovery;
    }

    public List<CardItem> getCards() {
        return this.cards;
    }

    /** 添加卡片模型到RFID卡适配器中 **/
    public void addCard(CardItem cardItem) {
        // Items failing ObjectUtils.isNotNull are dropped without a redraw.
        if (!ObjectUtils.isNotNull(cardItem)) {
            return;
        }
        cards.add(0, cardItem); // 把最新读到的RFID卡放到最前面
        LogUtils.logDebug("CardItemAdapter notifyDataSetChanged");
        notifyDataSetChanged();
    }

    /**
     * Matches by the byte content of the card's CID, not by object identity. A known card is
     * refreshed in place with its current background and keeps its checked state, so its result
     * icon is not recomputed here. An unknown card becomes a new item with temp_background3 at the
     * top.
     */
    public void updateCard(DeviceCard card) {
        byte[] cardId = card.getCID().toBytes();
        for (CardItem cardItem : cards) {
            if(Arrays.equals(cardId,cardItem.card.getCID().toBytes())) {
                cardItem.refresh(card, cardItem.getImageResource());
                notifyDataSetChanged();
                return;
            }
        }
        CardItem cardItem = new CardItem(card, R.drawable.temp_background3);
        addCard(cardItem);
    }


    /** 重置卡片状态 **/
    public void resetCard(DeviceCard card) {
        byte[] cardId = card.getCID().toBytes();
        for (CardItem cardItem : cards) {
            if(!Arrays.equals(cardId,cardItem.card.getCID().toBytes()))
                continue;

            // Clearing checked before startCheck is what lets a new CheckTempTask run. Only the
            // first matching item is reset, and nothing starts if the card is absent or its row
            // has not been bound yet.
            cardItem.setChecked(false);
            CardViewHolder viewHolder = cardItem.getViewHolder();
            if (viewHolder != null) {
                viewHolder.startCheck(cardItem);
            }
            return;
        }
    }

    @Override
    public int getCount() {
        return cards != null ? cards.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Toggling redraws every row so checkbox visibility follows the new mode.
     */
    public void setCheckMode(boolean isState) {
        this.checkMode = isState;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row and holder are made on every call. The holder is stored on the item so
        // resetCard can reach the row last bound for it.
        ArrayList<Boolean> list = fragmentDiscovery.getSelectedFlags();
        View v = LayoutInflater.from(context).inflate(R.layout.fragment_data_item, parent, false);
        CardViewHolder viewHolder = new CardViewHolder(v);
        CheckBox checkBox = v.findViewById(R.id.card_checkbox);
        checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
        v.setTag(viewHolder);

        // Flags are looked up by position. If the fragment's list is empty or shorter than the
        // position, the checkbox keeps its layout default.
        if(list.size() != 0 && position<list.size()){
            checkBox.setChecked(list.get(position));
        }
        CardItem cardItem = cards.get(position);
        if (cardItem != null) {
            viewHolder.bind(cardItem);
            cardItem.setViewHolder(viewHolder);
        }
        return v;
    }

    /** 数据项视图持有者 **/
    class CardViewHolder {
        private TextView numberText;   // 运单号
        private ImageView imageTypeView; // 卡片背景图片视图
        private TextView cardIdText;  // 卡Id
        private TextView companyText; // 公司名称
        private TextView produceText; // 产品名称
        private TextView creatorText; // 运单创建人
        private TextView shipAddrText; // 发货地址
        private TextView receiptAddrText; // 收货地址
        private TextView dateText;    // 创建日期时间
        private ImageView electImageView; // 电量视图
        private ImageView tempMarkView; // 温湿度是否异常的标记图标

        private CardViewHolder(View v) {
            numberText = v.findViewById(R.id.waybill_number);
            imageTypeView = v.findViewById(R.id.fragment_cardtype_set_item_imageView);
            cardIdText = v.findViewById(R.id.card_id);
            companyText = v.findViewById(R.id.tv_company_name);
            produceText = v.findViewById(R.id.tv_produce_name);
            creatorText = v.findViewById(R.id.tv_creater);
            shipAddrText = v.findViewById(R.id.tv_ship_addr);
            receiptAddrText = v.findViewById(R.id.tv_receipt_addr);
            dateText = v.findViewById(R.id.fragment_produce_tv_date);
            electImageView = v.findViewById(R.id.iv_elect);
            tempMarkView = v.findViewById(R.id.iv_temp_mark);
        }

        /** 绑定卡片视图模型 **/
        void bind(CardItem card) {
            numberText.setText(" " + card.getNumber());
            companyText.setText(companyText.getResources().getString(R.string.companyName) + " " + card.getCompanyName());
            produceText.setText(produceText.getResources().getString(R.string.produceName) + " " + card.getProduceName());
            creatorText.setText(creatorText.getResources().getString(R.string.waybillCreator) + " " + card.getCreator());
            imageTypeView.setImageResource(card.getImageResource());
            cardIdText.setText(cardIdText.getResources().getString(R.string.CardId) + " " + card.getCardId());
            shipAddrText.setText(shipAddrText.getResources().getString(R.string.shipAddress) + " " + card.getSendAddr());
            receiptAddrText.setText(receiptAddrText.getResources().getString(R.string.receiptAddress) + " " + card.getReceiptAddr());
            tempMarkView.setImageResource(card.getResultIcon());
            // Prefers the setting's created date and falls back to the card's own created time
            // when the item has no setting.
            Date createDate = card.cardSetting != null ? card.cardSetting.getCreatedDate() : card.card.getCreatedTime();
            dateText.setText(dateText.getResources().getString(R.string.CreateDate) + " " + DateUtils.format(createDate, "yyyy-MM-dd HH:mm"));
            // Called on every bind, but startCheck launches a task only while checked is false, so
            // the redraw from onPostExecute does not start another check.
            startCheck(card);
        }

        private void startCheck(CardItem card) {
            // 没有温湿度设置的卡片无法核算
            if(!card.isChecked() && card.cardSetting != null){
                // The flag is set before execute so a rebind arriving while the task runs does not
                // start a second one.
                card.setChecked(true);
                CheckTempTask task = new CheckTempTask(card, this);
                task.execute();
            }
        }
    }

    /**
     * Holds one DeviceCard plus the text shown for it. Only the first CardSetting is used. When
     * the card has none, cardSetting and the text fields stay null and no check is ever started.
     */
    public static class CardItem {
        public DeviceCard card;

        /**
         * Default background; the constructor always overwrites it with imageIndex.
         */
        Integer imageResource = R.drawable.temp_background4;
        CardViewHolder viewHolder;
        String number;
        String companyName;
        String produceName;
        String creator;
        String cardId;
        String sendAddr;
        String receiptAddr;
        int normalIcon = R.drawable.temp_normal;
        int abnormalIcon = R.drawable.temp_abnormal;
        CardSetting cardSetting;
        boolean checked = false; //是否已经核算过
        int resultIcon = 0;  // 读取结果图标，0表示无图标

        /** 构造函数，imageIndex是卡片的背景图片资源 **/
        public CardItem(DeviceCard card, Integer imageIndex) {
            this.card = card;
            this.cardId = card.getId();
            List<CardSetting> cardSettings = card.listSetting();
            if(cardSettings == null || cardSettings.size() <= 0) {
                LogUtils.logError(card.getName() + "没有温湿度设置");
            } else {
                cardSetting = cardSettings.get(0);
                // The tag is parsed as ThSetting.Order JSON. When it does not yield an order,
                // every text field becomes an empty string rather than null.
                if(ThSetting.Order.fromJson(cardSettings.get(0).getTag()) != null) {
                    ThSetting.Order order = ThSetting.Order.fromJson(cardSettings.get(0).getTag());
                    this.number = order.getNumber();
                    this.companyName = order.getCompanyName();
                    this.produceName = order.getProduceName();
                    this.creator = order.getCreator();
                    this.sendAddr = order.getSendAddr();
                    this.receiptAddr = order.getReceiptAddr();
                } else {
                    this.number = "";
                    this.companyName = "";
                    this.produceName = "";
                    this.creator = "";
                    this.sendAddr = "";
                    this.receiptAddr = "";
                }
                // Extra settings are only logged, never shown or checked.
                if(cardSettings.size() > 1) {
                    LogUtils.logDebug("Card setting数>1");
                    for (CardSetting setting : cardSettings) {
                        LogUtils.logDebug("Card settting=" + setting.getTag());
                    }
                }
            }
            this.imageResource = imageIndex;
        }

        /**
         * Always swaps in the new card, but when that card has no settings the earlier cardSetting
         * and text are kept. imageIndex is not used here.
         */
        public void refresh(DeviceCard card, Integer imageIndex) {
            this.card = card;
            List<CardSetting> cardSettings = card.listSetting();
            if(cardSettings == null || cardSettings.size() == 0) {
                return;
            }
            cardSetting = cardSettings.get(0);
            ThSetting.Order order = ThSetting.Order.fromJson(cardSetting.getTag());
            LogUtils.logError("rebuild Card  " + cardSetting.getStartTime());
            if(order != null) {
                this.number = order.getNumber();
                this.companyName = order.getCompanyName();
                this.produceName = order.getProduceName();
                this.creator = order.getCreator();
                this.sendAddr = order.getSendAddr();
                this.receiptAddr = order.getReceiptAddr();
            } else {
                this.number = "";
                this.companyName = "";
                this.produceName = "";
                this.creator = "";
                this.sendAddr = "";
                this.receiptAddr = "";
            }
            final int count = cardSettings.size();
            if(count > 1) {
                for(int i = 1;i < count;i ++) {
                    LogUtils.logInfo("多于1个的温湿度设置" + cardSettings.get(i).getTag());
                }
            }
        }

        public synchronized void setChecked(boolean checked) { this.checked = checked; }
        public synchronized boolean isChecked() { return this.checked; }
        public void setResultIcon(int res) { this.resultIcon = res; }
        public int getResultIcon() { return this.resultIcon; }
        public void setViewHolder(CardViewHolder h) { this.viewHolder = h; }
        public CardViewHolder getViewHolder() { return this.viewHolder; }

        public String getNumber() { return this.number; }
        public String getCompanyName() { return this.companyName; }
        public String getProduceName() {
            return produceName;
        }
        public String getCreator() {
            return creator;
        }
        public String getSendAddr() {
            return sendAddr;
        }
        public String getReceiptAddr() {
            return receiptAddr;
        }
        public Integer getImageResource() {
            return imageResource;
        }
        public String getCardId() { return cardId; }
    }

    /**
     * Only created from startCheck with an item whose cardSetting is non-null, which the
     * constructor's log call relies on.
     */
    class CheckTempTask extends AsyncTask<Void, Void, Integer> {
        /** onPostExecute的参数是一个结果，返回的icon的res ID **/
        final int normalIcon = R.drawable.temp_normal;
        final int abnormalIcon =  R.drawable.temp_abnormal;
        final int noIcon = 0;
        float upperTemp;
        float lowerTemp;
        float upperHumidity;
        float lowerHumidity;
        float[] temps;
        float[] humidities;

        final CardItem cardItem;
        final CardSetting setting;
        final CardViewHolder viewHolder;

        public CheckTempTask(CardItem item, CardViewHolder viewHolder) {
            this.cardItem = item;
            this.setting = item.cardSetting;
            this.viewHolder = viewHolder;
            LogUtils.logError("CheckAsyncTask " + this.setting.getStartTime().toString());
        }

        /** 检测温湿度 **/
        @Override
        protected Integer doInBackground(Void... params) {
            // A reading fails when it is above the field named upper or below the field named
            // lower for its quantity.
            this.upperTemp = this.setting.getLowLimit();
            this.lowerTemp = this.setting.getHighLimit();
            this.upperHumidity = this.setting.getLowAlarm(); // 保存湿度上下限
            this.lowerHumidity = this.setting.getHighAlarm();

            this.temps = this.setting.getSensorData().getValues(); // 取出温湿度
            this.humidities = this.setting.getSensorData().getCalibration();

            // Missing or empty readings yield 0, which leaves the item with no result icon.
            if (this.temps == null) {
                return noIcon;
            } else if (temps.length <= 0) {
                System.out.println("temp value is empty");
                return noIcon;
            }
            // For TEMP_HUMIDITY, each temperature is checked together with the humidity at the
            // same index. Example: with upperTemp 8 and lowerTemp 2, temperature readings {3, 9}
            // return abnormalIcon at index 1 without checking the rest.
            if(this.setting.getSensorType().equals(CardSetting.SettingType.TEMP_HUMIDITY)){
                for(int i=0;i<temps.length;i++){
                    if(temps[i] > upperTemp || temps[i] < lowerTemp
                            || humidities[i] > upperHumidity || humidities[i] < lowerHumidity){
                        return this.abnormalIcon;
                    }
                }
            }
            else if(this.setting.getSensorType().equals(CardSetting.SettingType.TEMP)){
                for(int i=0;i<temps.length;i++){
                    if(temps[i] > upperTemp || temps[i] < lowerTemp){
                        return this.abnormalIcon;
                    }
                }
            }
            // Any other sensor type, and any run where every reading is in range, counts as
            // normal.
            return this.normalIcon;
        }

        /**
         * Runs on the UI thread. Storing the icon and then redrawing lets bind show it through
         * getResultIcon.
         */
        protected void onPostExecute(Integer resId) {
            super.onPostExecute(resId);
            this.cardItem.setResultIcon(resId);
            notifyDataSetChanged();
        }
    }
}
