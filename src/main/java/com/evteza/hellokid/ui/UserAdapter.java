/*
 * Binds each AttendanceEntity to an item_user row showing the student's name, the creation time as
 * hours, minutes and seconds, and a rounded avatar loaded with Glide.
 */
package com.evteza.hellokid.ui;

import android.text.TextUtils;
import android.widget.ImageView;

import com.baidu.idl.main.facesdk.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.facedb.entity.AttendanceEntity;

import java.util.Date;

public class UserAdapter extends BaseQuickAdapter<AttendanceEntity, BaseViewHolder> {
    public UserAdapter() {
        super(R.layout.item_user);
    }

    @Override
    protected void convert(BaseViewHolder holder, AttendanceEntity user) {
        holder.setText(R.id.name, user.studentName);
        // createTime is read as epoch milliseconds by new Date(long).
        holder.setText(R.id.time, TimeUtils.DEFAULT_FORMAT_HHMMSS.format(new Date(user.createTime)));

        ImageView iv = holder.getView(R.id.avatar);
        // The face URL is used when set; if it is null or empty, the face file is used instead.
        // ic_user is shown when that model is null. The corner radius is 6 pixels.
        Glide.with(iv)
                .load(TextUtils.isEmpty(user.faceUrl) ? user.faceFile : user.faceUrl)
                .centerCrop()
                .fallback(R.drawable.ic_user)
                .transform(new RoundedCorners(6))
                .into(iv);
    }
}
