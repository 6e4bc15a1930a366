/* Stand-in for the framework that the web admin module runs in: a header with no request fields. */
package bxm.request;

public class DefaultSystemHeader extends ContextHeader {
}
