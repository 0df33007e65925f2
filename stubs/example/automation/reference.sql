-- Reference data for the automation examples (ids 5000-5999): the provider, a seller with its
-- trading country, the offers, the billing cycles and the attributes products carry.
insert into crm_provider (id, code) values (5000, 'DEFAULT');
insert into billing_trading_country (id, code, country_code) values (5000, 'FR', 'FR');
insert into crm_seller (id, code, description, trading_country_id) values (5000, 'FR10', 'Seller France', 5000);
insert into cat_offer_template (id, code) values (5000, 'AXIUM OS');
insert into cat_offer_template (id, code) values (5001, 'TAAS_002');
insert into cat_offer_template (id, code) values (5002, 'TAAS_005');
insert into billing_cycle (id, code) values (5000, 'BC_ANDROID_MONTHLY_25TH');
insert into billing_cycle (id, code) values (5001, 'BC_ANDROID_MONTHLY_25TH_TAAS');
insert into billing_cycle (id, code) values (5002, 'BC_ANDROID_QUATERLY_25TH');
insert into billing_cycle (id, code) values (5003, 'BC_ANDROID_YEARLY_25TH');
insert into cpq_attribute (id, code) values (5000, 'ZA01');
insert into cpq_attribute (id, code) values (5001, 'HWCODE');
insert into cpq_attribute (id, code) values (5002, 'COMMAND_POST');
insert into cpq_attribute (id, code) values (5003, 'REFUSE_STATUS');
