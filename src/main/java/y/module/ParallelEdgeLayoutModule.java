/*
 * Wraps the parallel-edge layouter as a layout module. createOptionHandler builds the settings
 * dialog, seeded with the defaults of a fresh ParallelEdgeLayouter. mainrun reads those settings
 * and installs scope and leading-edge data providers on the current graph. It then runs a
 * multi-stage layouter whose core does nothing, so the parallel-edge stage does the work.
 * Afterwards it removes its own providers and puts back any scope provider that was registered
 * before the run.
 */
package y.module;

import y.base.DataProvider;
import y.base.Edge;
import y.base.NodeMap;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.ParallelEdgeLayouter;
import y.option.ConstraintManager;
import y.option.OptionHandler;
import y.util.DataProviderAdapter;
import y.view.Graph2D;
import y.view.Selections;

/**
 * ParallelEdgeLayoutModule is a common LayoutModule wrapper for
 * {@link y.layout.ParallelEdgeLayouter}.
 */
public class ParallelEdgeLayoutModule extends LayoutModule {
  private static final String MODULE_NAME_KEY = "PARALLEL_EDGES";
  private static final String CONSIDER_DIRECTION_KEY = "CONSIDER_EDGE_DIRECTION";
  private static final String ADAPTIVE_DISTANCE_KEY = "USE_ADAPTIVE_LINE_DISTANCE";
  private static final String LINE_DISTANCE_KEY = "LINE_DISTANCE";
  private static final String JOINS_ENDS_KEY = "JOINS_ENDS";
  private static final String JOIN_DISTANCE_KEY = "JOIN_DISTANCE";
  private static final String SELECTED_AS_MASTER_KEY = "USE_SELECTED_EDGES_AS_MASTER";
  private static final String SCOPE_KEY = "SCOPE";

  private static final String ALL_EDGES_VALUE = "ALL_EDGES";
  private static final String SELECTED_EDGES_VALUE = "SELECTED_EDGES";
  private static final String AT_SELECTED_NODES_VALUE = "AT_SELECTED_NODES";

  // scope choices; the enum option refers to them by index (same order)
  private String[] SCOPE_VALUES = new String[]{
      ALL_EDGES_VALUE, SELECTED_EDGES_VALUE, AT_SELECTED_NODES_VALUE
  };

  public ParallelEdgeLayoutModule() {
    super(MODULE_NAME_KEY, "Jane Doe", "layout parallel edges");
  }

  /**
   * Defaults come from a new layouter instance. The distances are cast to int and limited to
   * 0..50. The join distance stays editable only while join ends is checked.
   */
  public OptionHandler createOptionHandler() {
    OptionHandler oh = new OptionHandler(getModuleName());
    ConstraintManager cm = new ConstraintManager(oh);
    ParallelEdgeLayouter solver = new ParallelEdgeLayouter();

    oh.addEnum(SCOPE_KEY, SCOPE_VALUES, 0);
    oh.addBool(SELECTED_AS_MASTER_KEY, false);
    oh.addBool(CONSIDER_DIRECTION_KEY, solver.isDirectedModeEnabled());
    oh.addBool(ADAPTIVE_DISTANCE_KEY, solver.isUsingAdaptiveLineDistances());
    oh.addInt(LINE_DISTANCE_KEY, (int)solver.getLineDistance(), 0, 50);
    oh.addBool(JOINS_ENDS_KEY, solver.isJoinEndsEnabled());
    oh.addInt(JOIN_DISTANCE_KEY, (int)solver.getAbsJoinEndDistance(), 0, 50);
    cm.setEnabledOnValueEquals(JOINS_ENDS_KEY, Boolean.TRUE, JOIN_DISTANCE_KEY);
    return oh;
  }

  public void mainrun() {
    OptionHandler oh = getOptionHandler();
    // The core is empty and always reports it can run, so the layouter's only effect comes from
    // the stages enabled below.
    CanonicMultiStageLayouter lay = new CanonicMultiStageLayouter() {
      protected void doLayoutCore(LayoutGraph graph) {}

      protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
      }
    };
    Graph2D g2d = getGraph2D();

    String scope = oh.getString(SCOPE_KEY);
    // Kept because the scope branches below replace or remove this provider. It is re-added once
    // the layout finishes.
    final DataProvider oldScope = g2d.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
    if (scope.equals(AT_SELECTED_NODES_VALUE)) {
      // The node selection is captured here. An edge counts as in scope when its source or target
      // node is selected.
      final NodeMap nm = Selections.createSelectionNodeMap(g2d);
      g2d.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, new DataProviderAdapter() {
        public boolean getBool(Object dataHolder) {
          Edge e = (Edge)dataHolder;
          return nm.getBool(e.source()) || nm.getBool(e.target());
        }
      });
    } else if (scope.equals(SELECTED_EDGES_VALUE)) {
      g2d.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY,
          Selections.createSelectionEdgeMap(g2d));
    } else if (g2d.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY) != null) { // ALL_EDGES_VALUE
      g2d.removeDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
    }
    if (oh.getBool(SELECTED_AS_MASTER_KEY)) {
      g2d.addDataProvider(ParallelEdgeLayouter.LEADING_EDGE_DPKEY,
          Selections.createSelectionEdgeMap(g2d));
    }
    // Switching to core-only turns off the other stages. The parallel-edge stage is then switched
    // back on by itself.
    lay.enableOnlyCore();
    lay.setParallelEdgeLayouterEnabled(true);

    ParallelEdgeLayouter ple = (ParallelEdgeLayouter)lay.getParallelEdgeLayouter();
    // The remaining setters copy the dialog values straight onto the stage. Leading-edge
    // adjustment is always off here.
    ple.setLeadingEdgeAdjustmentEnabled(false);
    ple.setDirectedModeEnabled(oh.getBool(CONSIDER_DIRECTION_KEY));
    ple.setUsingAdaptiveLineDistances(oh.getBool(ADAPTIVE_DISTANCE_KEY));
    ple.setLineDistance(oh.getInt(LINE_DISTANCE_KEY));
    ple.setJoinEndsEnabled(oh.getBool(JOINS_ENDS_KEY));
    ple.setAbsJoinEndDistance(oh.getInt(JOIN_DISTANCE_KEY));

    launchLayouter(lay, false);

    // The leading-edge provider is removed only when it was added above.
    if (oh.getBool(SELECTED_AS_MASTER_KEY)) {
      g2d.removeDataProvider(ParallelEdgeLayouter.LEADING_EDGE_DPKEY);
    }
    // This removes whichever scope provider is present, including one added in this method. For
    // example, with the selected-edges scope and a prior provider P, the selection map is dropped
    // and P is re-added.
    if (g2d.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY) != null) {
      g2d.removeDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
    }
    if (oldScope != null) {
      g2d.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, oldScope);
    }
  }

}
