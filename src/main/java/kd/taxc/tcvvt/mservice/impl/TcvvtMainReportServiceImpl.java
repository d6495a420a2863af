/*
 * Implements the main-report generate service by turning a JSON DeclareRequest into an
 * organization, category and period and handing them, with a freshly created batch handler, to the
 * inherited superGenerate flow. Two overrides supply the per-run parameters: createCustomMap
 * builds the parameter map from the request data, and createEngineModel builds the EngineModel
 * from such a map. Generation itself happens in the base class.
 */
package kd.taxc.tcvvt.mservice.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcvvt.mservice.BatchEngineAbstract;
import kd.taxc.tcvvt.mservice.IBatchHandler;
import kd.taxc.tcvvt.mservice.api.TcvvtMainReportService;

/**
 * Description: 主表服务实现
 */
public class TcvvtMainReportServiceImpl extends BatchEngineAbstract implements TcvvtMainReportService {

    private static Log logger = LogFactory.getLog(TcvvtMainReportServiceImpl.class);
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORGLIST = "orglist";
    private static final String DECLARETYPE = "declaretype";
    private static final String ORGID = "orgid";
    /**
     * Fully qualified class name that createBatchHandler instantiates reflectively through
     * TypesContainer, so the handler class is bound by name rather than by a compile-time
     * reference.
     */
    private static final String HANDLER_IMPL = "kd.taxc.tcvvt.mservice.impl.handler.MainReportDeclareHandler";

    /**
     * 创建主表申报处理器。
     */
    public static IBatchHandler createBatchHandler() {
        if (HANDLER_IMPL == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("对应的接口没有实现","TcvvtMainReportServiceImpl_0", "taxc-tcvvt-mservice",new Object[0])));
        }
        return (IBatchHandler) TypesContainer.createInstance(HANDLER_IMPL);
    }

    /**
     * 根据前端传入的参数获取主表的数据
     *
     * @param request 前端传入的JSON数据
     * @return 主表的数据
     */
    @Override
    public String generate(String request) {
        DeclareRequest declareRequest = SerializationUtils.fromJsonString(request, DeclareRequest.class);
        String orgId = declareRequest.getOrgId();
        logger.info("TcvvtMainReportServiceImpl generate start orgId={}", orgId);
        String category = declareRequest.getCategory();
        Date startDate = declareRequest.getStartDate();
        Date endDate = declareRequest.getEndDate();
        // A new handler instance is created for every generate call, so no handler state carries
        // over between requests.
        IBatchHandler batchHandler = createBatchHandler();
        return super.superGenerate(batchHandler, orgId, category, startDate, endDate);
    }

    /**
     * 组织本次计算的参数
     *
     * @param orgId
     * @param category
     */
    @Override
    protected Map<String, Object> createCustomMap(String orgId, String category, Map<String, Object> data) {
        // Holds the seven entries put below; the initial capacity of 16 leaves room for them
        // without a resize.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(ORGID, orgId);
        // The period bounds and policy are copied from data under the same keys; a key missing
        // from data is stored as null.
        customParams.put(SKSSQQ, data.get(SKSSQQ));
        customParams.put(SKSSQZ, data.get(SKSSQZ));
        customParams.put("policy", data.get("policy"));
        // The organization list carries only the single requesting orgId, the same value as under
        // orgid.
        customParams.put(ORGLIST, orgId);
        customParams.put(DECLARETYPE, category);
        return customParams;
    }

    /**
     * @param orgId
     * @param category
     * @param custom     custom数据
     * @return {@link EngineModel}
     */
    @Override
    protected EngineModel createEngineModel(String orgId, String category, Map<String, Object> custom) {
        // Reads back the period bounds under the keys createCustomMap uses; the casts require
        // those values to be String, otherwise a ClassCastException is thrown here.
        String startDate = (String) custom.get(SKSSQQ);
        String endDate = (String) custom.get(SKSSQZ);
        EngineModel engineModel = new EngineModel(orgId, startDate, endDate);
        engineModel.setDeclareType(category);
        // Copies every custom entry, including orgid, declaretype and policy, into the model's own
        // custom map, so the engine sees them alongside the constructor arguments.
        engineModel.getCustom().putAll(custom);
        return engineModel;
    }
}
