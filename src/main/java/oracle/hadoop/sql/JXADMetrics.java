package oracle.hadoop.sql;

import oracle.hadoop.sql.metrics.TaskMetrics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the metrics of the tasks that the requests run.
 */
public final class JXADMetrics
{
  private static final Log LOG = LogFactory.getLog(JXADMetrics.class);

  private JXADMetrics() {}

  /** Ends the task and logs its elapsed time; a null task is ignored. */
  public static void endAndLog(TaskMetrics subTask)
  {
    if (null == subTask) return;
    long millis = subTask.end();
    if (LOG.isInfoEnabled())
      LOG.info(subTask.getName() + " elapsed ms: " + millis);
  }
}
