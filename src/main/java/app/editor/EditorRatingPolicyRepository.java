/*
 * Stores rating policy definitions for the editor and keeps a display order in a properties store.
 * On first use it seeds six default policies, then records an initialization time; any definition
 * created later counts as custom, and the filter accepts it. findAll reloads and sorts the cached
 * list, and swapOrder writes order entries for two positions in that list.
 */
package app.editor;

import android.content.Context;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

import text.EntityRef;

import store.FlagStore;
import store.KeyValueStore;

import repository.OrderedRepository;
import repository.PolicyLabels;
import storage.PolicySerializer;

import utils.StringUtils;

import resources.Strings;

import data.BaseRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditorRatingPolicyRepository extends BaseRepository implements OrderedRepository, PolicySerializer, PolicyLabels, app.filter.RatingPolicyFilter {
    /**
     * Cached result of the last findAll; addPolicy and swapOrder fill it only when it is null or
     * empty.
     */
    List<RatingPolicyDefinition> policies = new ArrayList<>();
    KeyValueStore preferences;

    public EditorRatingPolicyRepository(Context context) {
        this(context, new EntityRef());
    }

    public EditorRatingPolicyRepository(Context context, FlagStore edit) {
        super(context, "EditorRatingPolicyRepository", RatingPolicyDefinition.class, edit);
        // Opened before seeding, because addPolicy calls findAll, whose comparator reads this
        // store.
        preferences = new KeyValueStore(context).open("EditorRatingPolicyRepository.properties");
        // Seeds only an empty store; every default's title and description strings are formatted
        // with the value 1.
        if (count() <= 0) {
            addPolicy(SimpleRatingPolicy.createDefinitionAllOrMinus(1D, 1D).buildUpon()
                    .setDescription(context.getString(Strings.allOrMinusDescription, "1", "1"))
                    .setTitle(context.getString(Strings.allOrMinusTitle, "1", "1"))
                    .build());

            addPolicy(SimpleRatingPolicy.createDefinitionAllOrNothing(1D).buildUpon()
                    .setDescription(context.getString(Strings.allOrNothingDescription, "1"))
                    .setTitle(context.getString(Strings.allOrNothingTitle, "1"))
                    .build());

            addPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1D).buildUpon()
                    .setDescription(context.getString(Strings.annulOnFailureDescription, "1"))
                    .setTitle(context.getString(Strings.annulOnFailureTitle, "1"))
                    .build());

            addPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1D, 1D).buildUpon()
                    .setDescription(context.getString(Strings.annulAndDeduceOnFailureDescription, "1", "1"))
                    .setTitle(context.getString(Strings.annulAndDeduceOnFailureTitle, "1", "1"))
                    .build());
            addPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1D, 1D).buildUpon()
                    .setDescription(context.getString(Strings.minusPerFailureDescription, "1", "1"))
                    .setTitle(context.getString(Strings.minusPerFailureTitle, "1", "1"))
                    .build());

            addPolicy(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1D).buildUpon()
                    .setDescription(context.getString(Strings.marksPerSuccessDescription, "1"))
                    .setTitle(context.getString(Strings.marksPerSuccessTitle, "1"))
                    .build());

            // Written after all defaults are added, so a definition created no later than this
            // moment is not custom under isCustomPolicy.
            preferences.putLong("initialization_time", System.currentTimeMillis());
        }
    }

    private String orderKey(RatingPolicyDefinition policy) {
        return "order_" + keyOf(policy);
    }

    @Override
    public Object getKey(Object entity) {
        return keyOf((RatingPolicyDefinition) entity);
    }

    @Override
    public void add(Object entity) {
        addPolicy((RatingPolicyDefinition) entity);
    }

    @Override
    public void swap(Object a, Object b) {
        swapOrder((Integer) a, (Integer) b);
    }

    @Override
    public List<RatingPolicyDefinition> findAll() {
        // Each call replaces the cached list with a fresh load from the base repository.
        policies = super.findAll();

        if (policies != null && !policies.isEmpty()) {
            Collections.sort(policies, new Comparator<RatingPolicyDefinition>() {
                public int compare(RatingPolicyDefinition lhs, RatingPolicyDefinition rhs) {
                    // stored order when both have one, otherwise newest first
                    String lhsOrderKey = orderKey(lhs);
                    String rhsOrderKey = orderKey(rhs);

                    // When both policies have order entries, the lower stored value comes first;
                    // otherwise newer comes first, since creation times 100 and 200 give 1,
                    // putting the policy from time 200 ahead.
                    if (preferences.contains(lhsOrderKey) && preferences.contains(rhsOrderKey)) {
                        return preferences.getInt(lhsOrderKey, 0) > preferences.getInt(rhsOrderKey, 0) ? 1 : -1;
                    } else return lhs.getCreationTime() <= rhs.getCreationTime() ? 1 : -1;
                }
            });
        }
        return policies;
    }

    @Override
    public boolean isUserCreated(Object entity) {
        return isCustomPolicy((RatingPolicyDefinition) entity);
    }

    @Override
    public String toLabel(Object entity) {
        return keyOf((RatingPolicyDefinition) entity);
    }

    /**
     * Falls back to the creation time as text when the title is empty, so order keys and labels
     * stay non-empty.
     */
    public String keyOf(RatingPolicyDefinition policy) {
        return StringUtils.isEmpty(policy.getTitle()) ? String.valueOf(
                policy.getCreationTime()) : policy.getTitle();
    }

    /** The custom (user-made) policies are the premium ones. */
    @Override
    public boolean accepts(RatingPolicyDefinition policy) {
        return isCustomPolicy(policy);
    }

    public boolean isCustomPolicy(RatingPolicyDefinition policyDefinition) {
        // A null definition is never custom, and a missing initialization time reads as 0.
        return policyDefinition != null && policyDefinition.getCreationTime() > preferences.getLong("initialization_time", 0L);
    }

    public void addPolicy(RatingPolicyDefinition definition) {
        super.add(definition);
        // Only the first add fills the cache; later adds leave it unchanged until findAll runs
        // again.
        if (policies == null || policies.isEmpty()) findAll();
    }

    public void swapOrder(Integer a, Integer b) {
        if (policies == null || policies.isEmpty()) findAll();
        // a and b are indexes into the cached sorted list and must be in range for it.
        RatingPolicyDefinition policy1 = policies.get(a);
        RatingPolicyDefinition policy2 = policies.get(b);

        // Stores each policy's current index under its own order key; with a 0 and b 2 the first
        // policy gets order 0 and the second gets order 2.
        preferences.putInt(orderKey(policy1), a);
        preferences.putInt(orderKey(policy2), b);
    }
}
