/*
 * Defines the team activity object, an Ooi subtype with no extra fields, created only through its
 * nested Builder, which also acts as Jackson's JSON builder. A fresh Builder carries type
 * TEAM_ACTIVITY; newBuilder and build() together yield an edited copy.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A team activity.
 */
@JsonDeserialize(builder = TeamActivity.Builder.class)
public class TeamActivity extends Ooi implements OoiDetailed {

    private TeamActivity(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link TeamActivity}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, TeamActivity> implements OoiDetailedBuilder<Builder, TeamActivity> {

        public Builder() {
            type(OoiType.TEAM_ACTIVITY);
        }

        /**
         * Unlike the no-arg constructor it does not call type(), so the type comes from what
         * OoiBaseBuilder's copy constructor takes from the source.
         */
        public Builder(TeamActivity source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TeamActivity build() {
            return new TeamActivity(this);
        }
    }
}
