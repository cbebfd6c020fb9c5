/*
 * Builds a model with Entity, Year and Account dimensions in an emptied entity store. It fills a
 * loss-carry scheme with an organisation range, an account range and an after-carry account, turns
 * the scheme into a bcm_annualaccount row and loads that row into a new scheme. Of the three
 * dimensions only Account is offered as a carried one. The read-back scheme returns each scope
 * under its own key and no scenario scope.
 */
package kd.fi.bcm.business.scheme;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A loss-carry scheme saved as its row and read back keeps its scopes apart: organisation, scenario and carried dimensions. */
public class LossCarrySchemeTest {
    private final Object before = EntityStore.snapshot();

    {
        // Runs after the snapshot field above has been set, so the @After method restores the
        // state from before the store was emptied.
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    @Test
    public void aSavedSchemeReadsBackItsScopes() {
        DynamicObject model = save("bcm_model", "number", "LC");
        // Each dimension row names the column it maps to and the member entity it draws from, and
        // dseq orders the three.
        save("bcm_dimension", "model", model, "number", "Entity", "fieldmapped", "entity", "membermodel", "bcm_entitymembertree", "dseq", 1);
        save("bcm_dimension", "model", model, "number", "Year", "fieldmapped", "fyear", "membermodel", "bcm_fymembertree", "dseq", 2);
        save("bcm_dimension", "model", model, "number", "Account", "fieldmapped", "account", "membermodel", "bcm_accountmembertree", "dseq", 3);
        DynamicObject org = save("bcm_entitymembertree", "model", model, "number", "E1");
        DynamicObject profit = save("bcm_accountmembertree", "model", model, "number", "6001");
        DynamicObject retained = save("bcm_accountmembertree", "model", model, "number", "4104");
        long modelId = model.getLong("id");
        assertEquals("[Account]", LossCarryScheme.getDimensions(modelId).stream().map(Dimension::getNumber)
                .collect(java.util.stream.Collectors.toList()).toString());

        // The context supplies the Dimension objects used as keys in the detail and after-carry
        // maps, and the lookups after the read use the same context's objects.
        SchemeContext ctx = LossCarryScheme.getLossCarryDimCtx(modelId);
        LossCarryScheme scheme = new LossCarryScheme(modelId);
        DimensionScope accounts = new DimensionScope(String.valueOf(modelId), ctx.getDimensionByNumber("Account"));
        // The profit account's id is paired with 30, which reads back as the map entry id=30.
        accounts.addDimeMemRange(profit.getLong("id"), 30);
        scheme.getSchemeDetails().put(ctx.getDimensionByNumber("Account"), accounts);
        DimensionScope orgs = new DimensionScope(String.valueOf(modelId), ctx.getDimensionByNumber("Entity"));
        orgs.addDimeMemRange(org.getLong("id"), 10);
        // The organisation range goes to its own setter, not into the detail map, and it reads
        // back separately.
        scheme.setApplyEntityScope(orgs);
        // Maps the Account dimension to the account row saved as 4104.
        scheme.getAfterDimenSopeInfo().put(ctx.getDimensionByNumber("Account"), retained);
        scheme.setSeq(2);
        // toDy writes the scheme into a new row, which is saved so that loadSingle can find it by
        // its id.
        DynamicObject row = scheme.toDy();
        SaveServiceHelper.save(new DynamicObject[]{row});

        LossCarryScheme read = new LossCarryScheme(BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bcm_annualaccount"));
        assertEquals(2, read.getSeq());
        // Ranges print as member id to value, so an organisation id of 5 would give {5=10}.
        assertEquals("{" + org.getLong("id") + "=10}", read.getApplyEntityScope().getMemberRanges().toString());
        // No scenario scope was set before saving, so none comes back.
        assertEquals(null, read.getApplySceneScope());
        DimensionScope readAccounts = (DimensionScope) read.getSchemeDetails().get(ctx.getDimensionByNumber("Account"));
        assertEquals("{" + profit.getLong("id") + "=30}", readAccounts.getMemberRanges().toString());
        assertEquals(retained.getLong("id"), read.getAfterDimenSopeInfo().get(ctx.getDimensionByNumber("Account")).getLong("id"));
    }

    /**
     * Creates a row of the entity, sets the name and value pairs in turn, saves it and returns it
     * with the id the save assigned.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
