/*
 * Empty abstract class with no members, state or behavior.
 */
package valdalor.rds;

public abstract class TaskBase {}
