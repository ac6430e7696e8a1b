/*
 * Serialises a TaskSnippet into an Android Parcel by handing each nested object to its own wrapper
 * type and writing strings, a boolean byte and two typed arrays around them. writeParcel and
 * readParcel share one positional layout: id, localId, primary image, meta, i18n, the
 * related-content array, the assignees array, teaser text, open flag, three date strings, closer,
 * point and related track. readParcel unwraps each nested wrapper with value() and feeds the
 * results to the TaskSnippet builder. CREATOR rebuilds wrappers through the private Parcel
 * constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class TaskSnippetWrapper extends BaseParcelableWrapper<TaskSnippet>
{

    public static final Parcelable.Creator<TaskSnippetWrapper> CREATOR = new Parcelable.Creator<TaskSnippetWrapper>()
    {
        @Override
        public TaskSnippetWrapper createFromParcel(Parcel in)
        {
            return new TaskSnippetWrapper(in);
        }

        @Override
        public TaskSnippetWrapper[] newArray(int size)
        {
            return new TaskSnippetWrapper[size];
        }
    };

    public TaskSnippetWrapper(TaskSnippet value)
    {
        super(value);
    }

    @Override
    public TaskSnippet readParcel(Parcel parcel)
    {
        String id = parcel.readString();
        String localId = parcel.readString();
        // Each nested wrapper is read with its own class loader so Android can find the wrapper
        // class and its CREATOR from the class name that writeParcelable stored.
        IdObjectWrapper primaryImageWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());
        // createTypedArray reads the element count first and then builds each element with the
        // given CREATOR, which matches writeTypedArray in writeParcel.
        List<RelatedOoi> forContentList = ParcelableUtils.asList(parcel.createTypedArray(RelatedOoiWrapper.CREATOR));
        List<UserSnippet> assigneesList = ParcelableUtils.asList(parcel.createTypedArray(UserSnippetWrapper.CREATOR));
        String teaserText = parcel.readString();
        // The flag is stored as a single byte, and any non-zero value reads back as true.
        boolean isOpen = parcel.readByte() != 0;
        String dateOfInspection = parcel.readString();
        String dueAt = parcel.readString();
        String closedAt = parcel.readString();
        UserSnippetWrapper closedByWrapper = parcel.readParcelable(UserSnippetWrapper.class.getClassLoader());
        ApiLocationWrapper pointWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        TrackSnippetWrapper relatedTrackWrapper = parcel.readParcelable(TrackSnippetWrapper.class.getClassLoader());

        // writeParcel always writes a newly created wrapper for every nested field, so each
        // wrapper read above is non-null and value() can be called on it directly.
        return TaskSnippet.builder()
                .id(id)
                .set("localId", localId)
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .i18n(i18nWrapper.value())
                .forContentList(forContentList)
                .assignees(assigneesList)
                .teaserText(teaserText)
                .isOpen(isOpen)
                .dateOfInspection(dateOfInspection)
                .dueAt(dueAt)
                .closedAt(closedAt)
                .closedBy(closedByWrapper.value())
                .point(pointWrapper.value())
                .relatedTrack(relatedTrackWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(TaskSnippet value, Parcel parcel, int flags)
    {
        // id and localId are fetched by key and cast to String, so a non-String value under either
        // key throws ClassCastException here.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");

        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        parcel.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        parcel.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // Lists are copied into wrapper arrays because writeTypedArray needs Parcelable elements.
        // With two related items, for example, the parcel gets the count 2 followed by both
        // wrapped entries.
        RelatedOoiWrapper[] forContentListWrapped = new RelatedOoiWrapper[value.getForContentList().size()];
        for (int i = 0; i < forContentListWrapped.length; i++) {
            forContentListWrapped[i] = new RelatedOoiWrapper(value.getForContentList().get(i));
        }
        parcel.writeTypedArray(forContentListWrapped, flags);

        UserSnippetWrapper[] assigneesWrapped = new UserSnippetWrapper[value.getAssignees().size()];
        for (int i = 0; i < assigneesWrapped.length; i++) {
            assigneesWrapped[i] = new UserSnippetWrapper(value.getAssignees().get(i));
        }
        parcel.writeTypedArray(assigneesWrapped, flags);

        parcel.writeString(value.getTeaserText());
        // Encoded as 1 for open and 0 otherwise, which matches the non-zero check in readParcel.
        parcel.writeByte((byte)(value.isOpen() ? 1 : 0));
        parcel.writeString(value.getDateOfInspection());
        parcel.writeString(value.getDueAt());
        parcel.writeString(value.getClosedAt());
        parcel.writeParcelable(new UserSnippetWrapper(value.getClosedBy()), flags);
        parcel.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        parcel.writeParcelable(new TrackSnippetWrapper(value.getRelatedTrack()), flags);
    }

    private TaskSnippetWrapper(Parcel in)
    {
        super(in);
    }
}
