// Stand-in for the tax base module's declaration-engine factory: one plain handler serves every
// template.
package kd.taxc.bdtaxr.common.declare.handler;

public class QueryOrSaveDeclareServiceFactory {

    public static QueryOrSaveDeclareHandler create(Long templateId) {
        return new QueryOrSaveDeclareHandler();
    }
}
