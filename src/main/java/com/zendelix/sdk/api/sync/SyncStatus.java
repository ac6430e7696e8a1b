/*
 * Immutable snapshot of a sync run that is built through Builder. The builder collects values, and
 * build() copies its collections into a new status. newBuilder() starts a builder from an existing
 * status, so a caller can change one field and keep the rest. Builder fields start as empty
 * collections, a null error and false for running, so a status from builder() with no setters has
 * empty collections rather than nulls.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The state of the current or last sync: the repositories asked for, those done and those being
 * synced now, the error that stopped it, and the local ids that still wait for upload.
 */
public class SyncStatus {

    private final boolean mRunning;
    private final List<Repository.Type> mQueriedRepositories;
    private final Set<Repository.Type> mDoneRepositories;
    private final List<Repository.Type> mCurrentRepositories;
    private final SyncError mSyncError;
    private final List<String> mUnsyncedObjectIds;

    private SyncStatus(Builder builder) {
        mRunning = builder.mRunning;
        mQueriedRepositories = CollectionUtils.safeCopy(builder.mQueriedRepositories);
        // The LinkedHashSet copy keeps the caller's iteration order and detaches the status from
        // later changes to the builder's set. A null set throws NullPointerException here, so
        // doneRepositories needs a non-null argument.
        mDoneRepositories = Collections.unmodifiableSet(new LinkedHashSet<>(builder.mDoneRepositories));
        mCurrentRepositories = CollectionUtils.safeCopy(builder.mCurrentRepositories);
        mSyncError = builder.mSyncError;
        mUnsyncedObjectIds = CollectionUtils.safeCopy(builder.mUnsyncedObjectIds);
    }

    public boolean isRunning() {
        return mRunning;
    }

    public List<Repository.Type> getQueriedRepositories() {
        return mQueriedRepositories;
    }

    public Set<Repository.Type> getDoneRepositories() {
        return mDoneRepositories;
    }

    public List<Repository.Type> getCurrentRepositories() {
        return mCurrentRepositories;
    }

    public SyncError getSyncError() {
        return mSyncError;
    }

    public List<String> getUnsyncedObjectIds() {
        return mUnsyncedObjectIds;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public static final class Builder {
        private boolean mRunning;
        private List<Repository.Type> mQueriedRepositories = Collections.emptyList();
        private Set<Repository.Type> mDoneRepositories = Collections.emptySet();
        private List<Repository.Type> mCurrentRepositories = Collections.emptyList();
        private SyncError mSyncError;
        private List<String> mUnsyncedObjectIds = Collections.emptyList();

        /**
         * With a status given, the builder starts from that status's collections and error, and
         * build() copies them again. With null, every field keeps its default.
         */
        private Builder(SyncStatus status) {
            if (status != null) {
                mRunning = status.mRunning;
                mQueriedRepositories = status.mQueriedRepositories;
                mDoneRepositories = status.mDoneRepositories;
                mCurrentRepositories = status.mCurrentRepositories;
                mSyncError = status.mSyncError;
                mUnsyncedObjectIds = status.mUnsyncedObjectIds;
            }
        }

        public Builder running(boolean running) {
            mRunning = running;
            return this;
        }

        public Builder queriedRepositories(List<Repository.Type> repositories) {
            mQueriedRepositories = repositories;
            return this;
        }

        public Builder doneRepositories(Set<Repository.Type> repositories) {
            mDoneRepositories = repositories;
            return this;
        }

        public Builder currentRepositories(List<Repository.Type> repositories) {
            mCurrentRepositories = repositories;
            return this;
        }

        public Builder syncError(SyncError syncError) {
            mSyncError = syncError;
            return this;
        }

        public Builder unsyncedObjectIds(List<String> ids) {
            mUnsyncedObjectIds = ids;
            return this;
        }

        /**
         * Each call makes a new status, so one builder can produce several snapshots, each
         * reflecting the setters called so far.
         */
        public SyncStatus build() {
            return new SyncStatus(this);
        }
    }
}
