-- Two invoice lines of subscription SD5101 (its invoice split is on) for its billing account,
-- one rated as hardware, one as software.
insert into billing_invoice_line (id, code, billing_account_id, subscription_id)
  select 5000, 'IL5000', ba.id, s.id from billing_billing_account ba, billing_subscription s
  where ba.code = 'FR10_P5101_B5101_T5101' and s.code = 'SD5101';
insert into billing_invoice_line (id, code, billing_account_id, subscription_id)
  select 5001, 'IL5001', ba.id, s.id from billing_billing_account ba, billing_subscription s
  where ba.code = 'FR10_P5101_B5101_T5101' and s.code = 'SD5101';
insert into billing_rated_transaction (id, code, subscription_id, invoice_line_id)
  select 5000, 'RT_HARDWARE_A920', subscription_id, 5000 from billing_invoice_line where id = 5000;
insert into billing_rated_transaction (id, code, subscription_id, invoice_line_id)
  select 5001, 'RC_CH_SLM_SERVER', subscription_id, 5001 from billing_invoice_line where id = 5001;
