// Stand-in for the Kingdee Cosmic platform: the type-specific parameter of an operation.
package kd.bos.metadata.entity.operation;

public abstract class OperationParameter {
}
