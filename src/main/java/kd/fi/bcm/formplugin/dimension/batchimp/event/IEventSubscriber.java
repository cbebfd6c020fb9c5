package kd.fi.bcm.formplugin.dimension.batchimp.event;

/**
 * 
 * 抽象事件订阅者
 *
 */
public interface IEventSubscriber {

}
