/*
 * Deletes the history data of a set of business objects together with the event records tied to
 * them. deleteBo validates the request, clears the event data and then deletes the entity rows
 * whose boid is in the list. Event data lives in three entities read from the event group
 * configured for the business entity. Version events are removed first by business-event id, then
 * business events by bo id. Last come the events themselves, but only those no longer referenced
 * by any other business event. When the entity has no event group, or the business-event query
 * returns null, only the entity rows are deleted.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDeleteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDeleteService implements IHisDeleteService {

    /**
     * Lazily created shared instance, guarded by volatile and the double check in getInstance.
     */
    private static volatile HisDeleteService hisDeleteService = null;

    private static final Log LOGGER = LogFactory.getLog(HisDeleteService.class);

    public static HisDeleteService getInstance() {
        if (hisDeleteService == null) {
            synchronized (HisDeleteService.class) {
                if (hisDeleteService == null) {
                    hisDeleteService = new HisDeleteService();
                }
            }
        }
        return hisDeleteService;
    }

    /**
     * 删除事件关联数据
     *
     * @param hisBaseBo 参数
     */
    @Override
    public void deleteBoEventData(HisBaseBo hisBaseBo) {
        // deleteBo validates the request before calling this method. The ids are turned into an
        // array because the repository queries take Long arrays.
        Long[] boIds = hisBaseBo.getBoIdList().toArray(new Long[hisBaseBo.getBoIdList().size()]);
        //1.根据实体编码获取对应的事件项
        String entityNumber = hisBaseBo.getEntityNumber();
        LOGGER.info("entityNumber : ----->{}", entityNumber);
        //2.获取事件分组维护
        DynamicObject dyEventGroup = HisModelEventDataService.getInstance()
                .getEventGroupDyByEntity(entityNumber);
        // With no event group there is no event data to clean. The method returns, and deleteBo
        // then deletes the rows.
        if (dyEventGroup == null) {
            return;
        }
        // The group must have all three linked entities set. Their numbers pick the helpers for
        // the event, business-event and version-event tables.
        DynamicObject dyEvent = dyEventGroup.getDynamicObject("evententity");
        DynamicObject dyBsEvent = dyEventGroup.getDynamicObject("busevententity");
        DynamicObject dyVersionEvent = dyEventGroup.getDynamicObject("hisevententity");
        String eventEntityNumber = dyEvent.getString("number");
        String bussEventEntityNumber = dyBsEvent.getString("number");
        String versionEventEntityNumber = dyVersionEvent.getString("number");
        LOGGER.info("eventEntityNumber ----->: {}", eventEntityNumber);
        LOGGER.info("bussEventEntityNumber ----->: {}", bussEventEntityNumber);
        LOGGER.info("versionEventEntityNumber ----->: {}", versionEventEntityNumber);
        HRBaseServiceHelper eventServiceHelper = new HRBaseServiceHelper(eventEntityNumber);
        HRBaseServiceHelper bussEventServiceHelper = new HRBaseServiceHelper(bussEventEntityNumber);
        HRBaseServiceHelper versionEventServiceHelper = new HRBaseServiceHelper(
                versionEventEntityNumber);

        //查询业务事件数据,获取对应的事件id集合
        DynamicObject[] dyBussEvents = HisEventEntityRepository.queryBussEventByBoIds(
                bussEventServiceHelper, boIds);
        if (dyBussEvents == null) {
            return;
        }
        LOGGER.info("dyBussEvents.length ----->: {}", dyBussEvents.length);
        //业务事件集合
        Set<Long> bussEventIdSet = new HashSet<>(dyBussEvents.length);
        LOGGER.info("bussEventIdSet ----->: {}", bussEventIdSet.size());
        Set<Long> eventIdSet = new HashSet<>(dyBussEvents.length);
        // Ids are collected before any delete because version events are removed by business-event
        // id and business events by bo id. The sets also remove duplicates, since several business
        // events can point to one event.
        for (DynamicObject dynamicObject : dyBussEvents) {
            Long id = dynamicObject.getLong("id");
            bussEventIdSet.add(id);
            LOGGER.info("id ----->: {}", id.toString());
            Long eventId = dynamicObject.getLong("event");
            LOGGER.info("eventId ----->: {}", eventId.toString());
            eventIdSet.add(eventId);
        }
        //先删除事件版本数据
        HisEventEntityRepository.deleteVersionEvent(versionEventServiceHelper,
                bussEventIdSet.toArray(new Long[bussEventIdSet.size()]));
        //再删除业务事件数据
        HisEventEntityRepository.deleteBussEvent(bussEventServiceHelper, boIds);

        //删除事件表逻辑
        // 1.不能直接删除事件数据表中的数据，需要判断对应事件数据是否存在其他的业务事件，如果不存在则直接删除，否则不能删除
        DynamicObject[] dyRestEvent = HisEventEntityRepository.queryBussEventByEventIds(
                bussEventServiceHelper, boIds, eventIdSet
                        .toArray(new Long[eventIdSet.size()]));
        // This query runs after this request's business events are gone and also receives the bo
        // ids, so any business event it still finds refers to an event that must be kept. Example:
        // events {1, 2} were collected and another object still uses 2, so only event 1 is
        // deleted.
        Set<Long> restEventId = Arrays.stream(dyRestEvent)
                .map(dy -> dy.getLong("event")).collect(Collectors.toSet());
        //2.删除事件结果集
        eventIdSet.removeAll(restEventId);
        // The delete call is skipped when every collected event is still in use.
        if (eventIdSet.size() > 0) {
            HisEventEntityRepository.deleteEvent(eventServiceHelper,
                    eventIdSet.toArray(new Long[eventIdSet.size()]));
        }
    }

    /**
     * 根据bo删除数据
     *
     * @param hisBaseBo 参数
     */
    @Override
    public void deleteBo(HisBaseBo hisBaseBo) {
        //1.参数校验
        validateParam(hisBaseBo);
        //2.删除业务事件数据
        deleteBoEventData(hisBaseBo);
        //3.删除业务数据
        deleteBoData(hisBaseBo);
    }

    /**
     * Base-data entities are loaded first and passed to
     * BaseDataServiceHelper.baseDataDeleteHandler, because the handler needs the objects before
     * their rows are gone. Every entity then deletes all rows whose boid is in the list, which
     * removes every version of each object.
     */
    private void deleteBoData(HisBaseBo hisBaseBo) {
        String entityNumber = hisBaseBo.getEntityNumber();
        List<Long> boIds = hisBaseBo.getBoIdList();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //判断实体是否是基础资料，如果是基础资料，则需要额外的删除,先查询出对应的数据实体，在删除
        if(HisCommonService.getInstance().isBuBaseData(entityNumber)){
            QFilter[] qFilter = {new QFilter("boid","in",boIds)};
            DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter);
            BaseDataServiceHelper.baseDataDeleteHandler(dynamicObjects);
        }
        QFilter[] qFilter = {new QFilter("boid","in",boIds)};
        serviceHelper.deleteByFilter(qFilter);
    }

    /**
     * Rejects a null request, an empty entity number or an empty bo id list before anything is
     * deleted, each with its own localized message.
     */
    private void validateParam(HisBaseBo hisBaseBo) {
        if (hisBaseBo == null) {
            throw new KDBizException(
                    ResManager.loadKDString("删除参数为空", "HisDeleteService_1",
                            "hrmp-hbp-business",
                            new Object[]{}));
        }
        String entityNumber = hisBaseBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(
                    ResManager.loadKDString("实体编码为空", "HisDeleteService_2",
                            "hrmp-hbp-business",
                            new Object[]{}));
        }
        if (CollectionUtils.isEmpty(hisBaseBo.getBoIdList())) {
            throw new KDBizException(
                    ResManager.loadKDString("boid数据为空", "HisDeleteService_3",
                            "hrmp-hbp-business",
                            new Object[]{}));
        }
    }
}
