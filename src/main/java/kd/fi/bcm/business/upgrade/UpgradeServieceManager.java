/*
 * Parts are registered with addUpgradeService, and excuteUpgrade then makes repeated passes over
 * the parts still pending. In each pass, a part with a failed dependency is marked failed without
 * running, and a part whose dependencies are all done runs and is filed under done or failed by
 * the result of run. Among ready parts, registration order decides which runs first. Passes stop
 * once nothing is pending or a whole pass changes nothing.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the upgrade parts of a model in an order that respects their dependencies; a part whose
 * dependency failed is not run.
 */
public class UpgradeServieceManager {

    private final Long upgradeId;

    private final UpgradeContext context;

    private final List<AbstractUpgradeService> services = new ArrayList<>();

    public UpgradeServieceManager(Long upgradeId, UpgradeContext context) {
        this.upgradeId = upgradeId;
        this.context = context;
    }

    public void addUpgradeService(AbstractUpgradeService service) {
        services.add(service);
    }

    public Long getUpgradeId() {
        return upgradeId;
    }

    public UpgradeContext getContext() {
        return context;
    }

    /** Runs all parts; true when every part succeeded. */
    public boolean excuteUpgrade() {
        Set<String> done = new HashSet<>();
        Set<String> failed = new HashSet<>();
        // A dependency number that names no registered part counts as met, so it never holds a
        // part back.
        Set<String> known = new HashSet<>();
        for (AbstractUpgradeService s : services) {
            known.add(s.getNumber());
        }
        List<AbstractUpgradeService> pending = new ArrayList<>(services);
        boolean progress = true;
        // For a cycle, where A depends on B and B on A, neither part becomes ready, the pass makes
        // no progress and the loop ends with both parts still pending.
        while (!pending.isEmpty() && progress) {
            progress = false;
            // The loop goes over a copy because parts are removed from pending inside it.
            for (AbstractUpgradeService s : new ArrayList<>(pending)) {
                boolean blocked = false;
                boolean ready = true;
                for (String dep : s.getDependsOn()) {
                    if (failed.contains(dep)) {
                        blocked = true;
                    } else if (known.contains(dep) && !done.contains(dep)) {
                        ready = false;
                    }
                }
                // A blocked part is itself added to failed, so the parts depending on it are
                // blocked in turn.
                if (blocked) {
                    failed.add(s.getNumber());
                    pending.remove(s);
                    progress = true;
                } else if (ready) {
                    (s.run() ? done : failed).add(s.getNumber());
                    pending.remove(s);
                    progress = true;
                }
            }
        }
        // This answers false when any part failed or when any part was left pending by a cycle.
        return failed.isEmpty() && pending.isEmpty();
    }
}
