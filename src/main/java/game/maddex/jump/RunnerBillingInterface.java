/*
 * Declares one no-argument method returning a plain Object, so callers must cast its result.
 */
package game.maddex.jump;

public interface RunnerBillingInterface 
{
	   public Object InitRunnerBilling();             // 初始化计费
}
